package beldetia.struc;

import java.util.Vector;

/**
 * Nodes (atoms) and edges (bonds) in order, and the graph that holds this one.
 */
public class CGraph {

    protected Vector nodes = new Vector();
    protected Vector edges = new Vector();
    private CGraph parent = null;

    /**
     * The index of the node in this graph, or -1.
     */
    public int indexOf(CNode node) {
        return nodes.indexOf(node);
    }

    /**
     * The index of the bond in this graph, or -1.
     */
    public int indexOf(MolBond bond) {
        return edges.indexOf(bond);
    }

    public CNode getNode(int i) {
        return (CNode)nodes.elementAt(i);
    }

    /**
     * The R-group query or reaction that holds this graph, or null.
     */
    public CGraph getParent() {
        return parent;
    }

    void setParent(CGraph parent) {
        this.parent = parent;
    }
}
