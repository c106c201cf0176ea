/*
 * Holds an affine function through a point: state is the anchor, value is the function value there
 * and gradient is the slope. evaluate extrapolates linearly from the anchor, and valueAtOrigin
 * gives the intercept. addScaled adds a scaled copy of another candidate into this one, keeping
 * this anchor.
 */
package com.lanvorio.quasar.optimizer;

final class Candidate
   {
   private int dimension;
   double[] state;
   double value;
   double[] gradient;
   
   public Candidate(double[] state, double value, double[] gradient)
      {
      this.dimension = state.length;
      this.state = state;
      this.gradient = gradient;
      this.value = value;
      }
   
   public Candidate(double[] state)
      {
      dimension = state.length;
      this.state = state;
      // The gradient is all zeros and value stays 0, so the candidate starts as the zero function
      // anchored at state.
      this.gradient = new double[dimension];
      
      }
   
   public final void addScaled(double scale, Candidate other)
      {
      
      double[] otherGradient = other.gradient;
      
      // When both candidates share the same state array, the stored value is used directly;
      // otherwise the other function is evaluated at this anchor.
      if (other.state == state)
         this.value += scale * other.value;
      else
         this.value += scale * other.evaluate(state);
      
      for (int i = 0; i < dimension; i++)
         gradient[i] += scale * otherGradient[i];
      
      }
   
   public final double valueAtOrigin()
      {
      double value = this.value;
      for (int i = 0; i < dimension; i++)
         value -= gradient[i] * state[i];
      
      return value;
      }
   
   public final double evaluate(double[] point)
      {
      if (point == state)
         return value;
      double result = value;
      for (int i = 0; i < dimension; i++)
         result += gradient[i] * (point[i] - state[i]);
      return result;
      }
   
   @Override
   public final String toString()
      {
      String out = "" + valueAtOrigin();
      for (int i = 0; i < dimension; i++)
         out = out + "" + "," + gradient[i];
      return out;
      }
   }
