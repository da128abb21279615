package beldetia.struc;

/**
 * A bond between two atoms. Flag bits: type f &amp; 7 (1-3 single to triple, 4 aromatic, 5-7 query
 * types, 0 any); wedge f &amp; 0x18 seen from atom1 (8 up, 16 down, 24 either); 0x20|0x40 on a
 * double bond: either cis or trans; 0x80 written as M  MRV CTU; 0x100 stereo care; 0x200 ring,
 * 0x400 chain.
 */
public class MolBond {

    private MolAtom atom1;
    private MolAtom atom2;
    private int flags;

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getFlags() {
        return flags;
    }
}
