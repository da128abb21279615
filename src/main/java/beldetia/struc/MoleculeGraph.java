package beldetia.struc;

import java.util.Arrays;

/**
 * A graph of atoms and bonds with a dimension and a chiral flag.
 */
public class MoleculeGraph extends CGraph implements StereoConstants {

    private int dim = 2;
    private boolean absStereo = false;

    public int getAtomCount() {
        return nodes.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)nodes.elementAt(i);
    }

    public int getBondCount() {
        return edges.size();
    }

    public MolBond getBond(int i) {
        return (MolBond)edges.elementAt(i);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * The chiral flag.
     */
    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean absStereo) {
        this.absStereo = absStereo;
    }

    /**
     * The graph that holds this one's atoms and bonds and those of its parts. For a plain graph
     * it is the graph itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Appends the atoms and bonds of g to this graph, the same objects, changing no atom.
     */
    void addGraph(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            nodes.addElement(g.getAtom(i));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            edges.addElement(g.getBond(i));
        }
    }

    /**
     * The parity of atom i from its wedges: 0 unless the atom has 3 or 4 bonds and a wedge bond
     * starting at it. An either wedge gives PARITY_EITHER. Otherwise the ligands, in increasing
     * atom index, are taken at their coordinates with z raised by 1 for an up wedge from the atom
     * and lowered by 1 for a down one; with 3 ligands the atom itself is the fourth point. A
     * negative det(p1-p4, p2-p4, p3-p4) gives PARITY_ODD, a positive one PARITY_EVEN, zero 0.
     */
    public int getLocalParity(int i) {
        MolAtom atom = getAtom(i);
        int nb = atom.getBondCount();
        if (nb != 3 && nb != 4) {
            return 0;
        }
        boolean wedged = false;
        int[] ligands = new int[nb];
        double[][] p = new double[4][];
        for (int j = 0; j < nb; j++) {
            MolBond b = atom.getBond(j);
            int wedge = (b.getAtom1() == atom) ? (b.getFlags() & 0x18) : 0;
            if (wedge == WEDGE_EITHER) {
                return PARITY_EITHER;
            }
            wedged |= (wedge != 0);
            // the ligand index, with the z shift in the low bits of a sortable key
            MolAtom lig = (MolAtom)atom.getLigand(j);
            ligands[j] = indexOf(lig) * 4 + (wedge == WEDGE_UP ? 1 : wedge == WEDGE_DOWN ? 2 : 0);
        }
        if (!wedged) {
            return 0;
        }
        Arrays.sort(ligands);
        for (int j = 0; j < nb; j++) {
            MolAtom lig = getAtom(ligands[j] / 4);
            int shift = ligands[j] % 4;
            p[j] = new double[] {lig.getX(), lig.getY(),
                                 lig.getZ() + (shift == 1 ? 1 : shift == 2 ? -1 : 0)};
        }
        if (nb == 3) {
            p[3] = new double[] {atom.getX(), atom.getY(), atom.getZ()};
        }
        double[][] d = new double[3][3];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                d[j][k] = p[j][k] - p[3][k];
            }
        }
        double det = d[0][0] * (d[1][1] * d[2][2] - d[1][2] * d[2][1])
            - d[0][1] * (d[1][0] * d[2][2] - d[1][2] * d[2][0])
            + d[0][2] * (d[1][0] * d[2][1] - d[1][1] * d[2][0]);
        return det < 0 ? PARITY_ODD : (det > 0 ? PARITY_EVEN : 0);
    }
}
