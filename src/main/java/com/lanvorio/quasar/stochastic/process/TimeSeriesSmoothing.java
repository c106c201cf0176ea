/*
 * Splits a series into a trend, taken as a centred moving average over a fixed window, and the
 * errors left over. Points too close to either end for a full window get a straight-line extension
 * from the first or last window. That line's slope is a least-squares fit around the window's
 * mean. bandwidth sets the window and can be changed before fit, and each fit builds a Result from
 * the current settings.
 */
package com.lanvorio.quasar.stochastic.process;

public class TimeSeriesSmoothing {
	
	private int halfWidth;
	private double data[];
	private int numObservations;
	private boolean odd;
	
	private TimeSeriesSmoothing(double[] data) {
		this.data=data;
		numObservations=data.length;
		// The default window is two thirds of the series, rounded down: 10 points give 6, so
		// halfWidth is 3 and the window is even. Fewer than 2 points give 0, which bandwidth
		// rejects.
		int bandwidth = 2*numObservations/3;
		bandwidth(bandwidth);
	}
	
	public static TimeSeriesSmoothing create(double[] data)  {return new TimeSeriesSmoothing(data);}
	
	public TimeSeriesSmoothing bandwidth(int bandwidth) {
		if (bandwidth<=0) throw new IllegalArgumentException("The bandwidth must be non-negative.");
		if (bandwidth>=numObservations) throw new IllegalArgumentException("The bandwidth must smaller than the number of observations. Use TimeSeriesRegression if a global trend is needed.");
		// The window always spans 2*halfWidth+1 points. An even bandwidth such as 6 uses 7 points,
		// with half weights at both ends.
		halfWidth = bandwidth/2;
		odd=bandwidth%2==1;
		return this;
	}
	
	public Result fit() {
		return new Result(halfWidth, data, odd);
	}
	
	
	public class Result {	
		
		private double[] trend;
		private double[] errors;

		Result (int halfWidth, double[] data, boolean odd) {
			decompose(halfWidth, data, odd);

		}

		public double[] getTrend() {
			return trend;
		}
		
		public double[] getErrors() {
			return errors;
		}

		private void decompose(int halfWidth, double[] data, boolean odd) {

			int numDataPoints = data.length;

			trend = new double[numDataPoints];
			errors = new double[numDataPoints];	

			double CMA=localMean(0, 2*halfWidth+1, data, odd); //centered moving average
			double slope=localSlope(0, 2*halfWidth+1, CMA, data, odd); // slope for beginning of process

			// With 10 points and halfWidth 3, points 0-2 are extended back from the mean of points
			// 0-6, and point 3 takes that mean. Points 4-5 take centred means, point 6 takes the
			// mean of points 3-9, and points 7-9 extend forward.
			int index=0;
			while (index<halfWidth) {
				trend[index]=CMA+slope*(index-halfWidth);
				errors[index]=data[index]-trend[index];
				index++;
			}
			trend[index]=CMA;
			errors[index]=data[index]-trend[index];
			index++;		
			int bound=numDataPoints-halfWidth-1;
			while ((index<bound))   { 
				CMA=localMean(index-halfWidth, index+halfWidth+1, data,odd);
				trend[index]=CMA;
				errors[index]=data[index]-trend[index];
				index++;	
			}		
			CMA=localMean(numDataPoints-2*halfWidth-1, numDataPoints, data, odd);
			trend[index]=CMA;
			errors[index]=data[index]-trend[index];

			slope=localSlope(numDataPoints-2*halfWidth-1, numDataPoints, CMA, data, odd);
			for (int i=0;i<halfWidth;i++) {
				trend[numDataPoints-halfWidth+i]=CMA+slope*(i+1);
				errors[numDataPoints-halfWidth+i]=data[numDataPoints-halfWidth+i]-trend[numDataPoints-halfWidth+i];
			}

		}

		private double localMean(int from, int to, double[] data,boolean odd) {
			double mean=0.;
			double weight=to-from;
			if (odd) {
				mean=sum(from, to, data)/weight;
			} else {
				double halfWeightedEnds= 0.5*(data[from]+data[to-1]);
				// The ends count half, so the divisor is 2*halfWidth: for 1,2,3,4,5 that is
				// (2+3+4+0.5*(1+5))/4 = 3.
				mean=(sum(from+1,to-1, data)+halfWeightedEnds)/(weight-1);
			} 
			return mean;
		} 

		private static double sum(int from, int to, double[] data) {
			double sum=0.;		
			for (int i=from;i<to;i++) sum+=data[i];
			return sum;		
		} 

		private double localSlope(int from, int to, double CMA, double[] data,boolean odd) {
			double slope=0.;
			int LH=(to-from)/2;
			// Sum of the squared offsets -LH..LH, which is LH(LH+1)(2LH+1)/3: 10 for LH 2.
			double denominator=2*(LH*LH*LH/3.+LH*LH/2.+LH/6.); 
			if (odd)  { 		
				// For 1,2,3,4,5 with mean 3, the sum is 4+1+0+1+4=10, giving slope 1.
				slope=slopeSum(from, to, CMA, data)/denominator;
			} else {
				double halfWeightedEnds=0.5*(-LH*(data[from]-CMA)+LH*(data[to-1]-CMA));	
				// The half-weighted ends drop half of each end's squared offset, LH*LH in total.
				slope=(halfWeightedEnds+slopeSum(from+1, to-1, CMA, data))/(denominator-LH*LH);			
			}
			return slope;
		} 

		private static double slopeSum(int from, int to, double CMA, double[] data) {
			double sum=0.;
			int LH=(to-from)/2;
			// Offsets count from the window centre. In the even case's inner call, from+1 and an
			// LH one less give the same offsets as the full window.
			for (int i=from; i<to; i++)  sum+=(i-from-LH)*(data[i]-CMA); 
			return sum;		
		}
	}
}
