package com.lanvorio.quasar.stochastic.lattice;

import java.util.concurrent.Callable;

final class SparseLatticeClosure2 implements Callable
  {

     private LatticeNode node;

     private int index;

     private SparseLattice lattice;

    SparseLatticeClosure2( SparseLattice lattice, LatticeNode node, int index)
      {
        super();
        this.lattice = lattice;
        this.node = node;
        this.index = index;
      }

    @Override
    public final Object call() throws Exception
      {
        final SparseLatticeClosure2 o = this;
        return SparseLattice.access$900(o.lattice, o.node, o.index);
      }

  }
