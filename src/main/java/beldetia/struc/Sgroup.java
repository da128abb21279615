package beldetia.struc;

import java.util.Vector;

/**
 * An S-group. Types: 0 SUP, 1 MUL, 2 SRU, 3 MON, 4 MER, 5 COP, 6 CRO, 7 MOD, 8 MIX, 9 FOR,
 * 10 DAT, 11 ANY, 12 GEN.
 */
public class Sgroup {

    private int type;
    private Vector atoms = new Vector();
    private int subType = 0;
    private int connectivity = 0;
    private Sgroup parentSgroup = null;
    private String subscript = "";
    private int xState = 0;

    public Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void add(MolAtom atom) {
        atoms.addElement(atom);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)atoms.elementAt(i);
    }

    /**
     * The atoms in a new array.
     */
    public MolAtom[] getAtomArray() {
        MolAtom[] array = new MolAtom[atoms.size()];
        atoms.copyInto(array);
        return array;
    }

    /**
     * 0 none, 1 ALT, 2 RAN, 3 BLO.
     */
    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * 0 none, 1 HH, 2 HT.
     */
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup parentSgroup) {
        this.parentSgroup = parentSgroup;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }

    /**
     * 1 when the expanded state applies, else 0.
     */
    public int getXState() {
        return xState;
    }

    public void setXState(int xState) {
        this.xState = xState;
    }

    /**
     * The bonds of its atoms with exactly one end inside, in atom and then bond order.
     */
    public MolBond[] findCrossingBonds() {
        Vector crossing = new Vector();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (atoms.contains(b.getAtom1()) != atoms.contains(b.getAtom2())) {
                    crossing.addElement(b);
                }
            }
        }
        MolBond[] bonds = new MolBond[crossing.size()];
        crossing.copyInto(bonds);
        return bonds;
    }
}
