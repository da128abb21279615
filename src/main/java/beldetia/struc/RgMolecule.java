package beldetia.struc;

import java.util.Vector;

/**
 * An R-group query: a root structure and R-groups, each with an id, member molecules and its
 * R-logic. The atom, bond, S-group, dimension, chiral flag and parity accessors answer as the
 * root's do.
 */
public class RgMolecule extends Molecule {

    private Molecule root;
    private Vector rgroups = new Vector();

    /** One R-group: its id, members and R-logic. */
    private static class Rgroup {
        int id;
        Vector members = new Vector();
        int rlogic = 0;
        String rlogicRange = "";
    }

    public RgMolecule() {
        setRoot(new Molecule());
    }

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
        root.setParent(this);
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int i) {
        return rgroup(i).id;
    }

    public int getRgroupMemberCount(int i) {
        return rgroup(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return (Molecule)rgroup(i).members.elementAt(j);
    }

    /**
     * Adds a member to the R-group of that id; groups keep the order in which they were first
     * added.
     */
    public void addRgroupMember(int rgid, Molecule member) {
        Rgroup group = null;
        for (int i = 0; i < rgroups.size() && group == null; i++) {
            if (rgroup(i).id == rgid) {
                group = rgroup(i);
            }
        }
        if (group == null) {
            group = new Rgroup();
            group.id = rgid;
            rgroups.addElement(group);
        }
        group.members.addElement(member);
        member.setParent(this);
    }

    /**
     * The R-logic of group i: bits 0-5 the R-group written first in M  LOG, bits 6-11 the
     * if-then R-group, bit 12 the rest H flag.
     */
    public int getRlogic(int i) {
        return rgroup(i).rlogic;
    }

    public void setRlogic(int i, int rlogic) {
        rgroup(i).rlogic = rlogic;
    }

    public String getRlogicRange(int i) {
        return rgroup(i).rlogicRange;
    }

    public void setRlogicRange(int i, String range) {
        rgroup(i).rlogicRange = range;
    }

    private Rgroup rgroup(int i) {
        return (Rgroup)rgroups.elementAt(i);
    }

    /**
     * A graph holding the root's atoms and bonds and those of every member.
     */
    public MoleculeGraph getGraphUnion() {
        MoleculeGraph union = new MoleculeGraph();
        union.addGraph(root.getGraphUnion());
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                union.addGraph(getRgroupMember(i, j).getGraphUnion());
            }
        }
        return union;
    }

    public int getAtomCount() {
        return root.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return root.getAtom(i);
    }

    public int getBondCount() {
        return root.getBondCount();
    }

    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    public CNode getNode(int i) {
        return root.getNode(i);
    }

    public int indexOf(CNode node) {
        return root.indexOf(node);
    }

    public int indexOf(MolBond bond) {
        return root.indexOf(bond);
    }

    public int getDim() {
        return root.getDim();
    }

    public boolean isAbsStereo() {
        return root.isAbsStereo();
    }

    public int getSgroupCount() {
        return root.getSgroupCount();
    }

    public Sgroup getSgroup(int i) {
        return root.getSgroup(i);
    }

    public int indexOf(Sgroup sgroup) {
        return root.indexOf(sgroup);
    }
}
