package beldetia.struc;

/**
 * A node of a graph: the base of MolAtom.
 */
public abstract class CNode {

    public abstract MolBond getBond(int i);

    /**
     * The atom at the other end of the i-th bond of this node.
     */
    public CNode getLigand(int i) {
        MolBond b = getBond(i);
        return (b.getAtom1() == this) ? (CNode)b.getAtom2() : (CNode)b.getAtom1();
    }
}
