package beldetia.struc;

import java.util.Vector;

/**
 * An atom. Atom numbers 1-109 are elements; 110 is an atom list (238 = 110 | 0x80, a NOT list),
 * 115 an R-group atom and 117 a pseudo atom.
 */
public class MolAtom extends CNode {

    private static final String[] symbols =
        ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge "
         + "As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm "
         + "Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th "
         + "Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt").split(" ");

    private int atno;
    private double x = 0;
    private double y = 0;
    private double z = 0;
    private int charge = 0;
    private int radical = 0;
    private int massno = 0;
    private int valenceProp = -1;
    private int atomMap = 0;
    private int reactionStereo = 0;
    private boolean stereoCare = false;
    private int rgroup = 0;
    private int[] list = null;
    private String aliasstr = null;
    private String extraLabel = null;
    private int attach = 0;
    private int stereoGroupType = 0;
    private int stereoGroupNumber = 0;
    private String querystr = null;
    private int implicitHcount = -1;
    private int minRepetitions = 0;
    private int maxRepetitions = 0;
    private int[] linkNodeOuterAtoms = {-1, -1};
    private Vector qpropKeys = new Vector();
    private Vector qpropValues = new Vector();
    private Vector bonds = new Vector();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y) {
        this(atno);
        this.x = x;
        this.y = y;
    }

    /**
     * The symbol of an element, atno 1-109.
     */
    public static String symbolOf(int atno) {
        return symbols[atno - 1];
    }

    /**
     * The element symbol; "L" for lists, "R#" for R-group atoms, the alias for pseudo atoms.
     */
    public String getSymbol() {
        if ((atno & 0x7f) == 110) {
            return "L";
        }
        if (atno == 115) {
            return "R#";
        }
        if (atno == 117) {
            return aliasstr;
        }
        return symbolOf(atno);
    }

    public int getAtno() {
        return atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * 0 none, 1 doublet, 2 and 6 singlet, 10 triplet.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    /**
     * The valence property, -1 for none.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int valenceProp) {
        this.valenceProp = valenceProp;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int reactionStereo) {
        this.reactionStereo = reactionStereo;
    }

    public boolean getStereoCare() {
        return stereoCare;
    }

    public void setStereoCare(boolean stereoCare) {
        this.stereoCare = stereoCare;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    /**
     * The atom numbers of an atom list, or null.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    /**
     * The attachment point: 1, 2, or 3 for both; 0 for none.
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    /**
     * The stereo group type: 1 ABS, 2 OR, 3 AND; 0 for none.
     */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int stereoGroupType) {
        this.stereoGroupType = stereoGroupType;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int stereoGroupNumber) {
        this.stereoGroupNumber = stereoGroupNumber;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        this.querystr = querystr;
    }

    /**
     * The implicit hydrogen count, -1 when none was set.
     */
    public int getImplicitHcount() {
        return implicitHcount;
    }

    public void setImplicitHcount(int implicitHcount) {
        this.implicitHcount = implicitHcount;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int minRepetitions) {
        this.minRepetitions = minRepetitions;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    /**
     * An atom is a link node once its maximum repetition count is over 1.
     */
    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    /**
     * The outer atom i (0 or 1) of a link node, as an index into this atom's bonds; -1 for none.
     */
    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuterAtoms[i];
    }

    public void setLinkNodeOuterAtom(int i, int bondIndex) {
        linkNodeOuterAtoms[i] = bondIndex;
    }

    /**
     * Sets a query property: "H" total H count, "s" substitution count, "rb" ring bond count,
     * "u" unsaturation, "v" valence, or another SMARTS primitive.
     */
    public void setQProp(String key, int value) {
        int i = qpropKeys.indexOf(key);
        if (i < 0) {
            qpropKeys.addElement(key);
            qpropValues.addElement(new Integer(value));
        }
        else {
            qpropValues.setElementAt(new Integer(value), i);
        }
    }

    /**
     * The query property's value, -1 when unset.
     */
    public int getQPropAsInt(String key) {
        int i = qpropKeys.indexOf(key);
        return (i < 0) ? -1 : ((Integer)qpropValues.elementAt(i)).intValue();
    }

    /**
     * True when a query property other than key is set.
     */
    public boolean hasSMARTSPropsExcluding(String key) {
        for (int i = 0; i < qpropKeys.size(); i++) {
            if (!qpropKeys.elementAt(i).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The atom's SMARTS text: the query string when set, else [#atno;keyvalue;...] of its query
     * properties in the order set. The arguments select other forms, which this model has not.
     */
    public String getAtomSymbol(int options, int index, MoleculeGraph graph, int[] map) {
        if (querystr != null) {
            return querystr;
        }
        StringBuffer sb = new StringBuffer("[#");
        sb.append(atno);
        for (int i = 0; i < qpropKeys.size(); i++) {
            sb.append(';');
            sb.append(qpropKeys.elementAt(i));
            sb.append(qpropValues.elementAt(i));
        }
        sb.append(']');
        return sb.toString();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond)bonds.elementAt(i);
    }

    void addBond(MolBond bond) {
        bonds.addElement(bond);
    }
}
