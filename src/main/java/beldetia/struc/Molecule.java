package beldetia.struc;

import beldetia.marvin.modules.MolExport;
import beldetia.marvin.util.MolExportException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A molecule: atoms, bonds, S-groups, a name, a comment and properties.
 */
public class Molecule extends MoleculeGraph {

    private String name = "";
    private String comment = "";
    private Vector propertyKeys = new Vector();
    private Vector propertyValues = new Vector();
    private Vector sgroups = new Vector();

    public void add(MolAtom atom) {
        nodes.addElement(atom);
    }

    /**
     * Adds the bond and gives each of its atoms the bond.
     */
    public void add(MolBond bond) {
        edges.addElement(bond);
        bond.getAtom1().addBond(bond);
        bond.getAtom2().addBond(bond);
    }

    public void addSgroup(Sgroup sgroup) {
        sgroups.addElement(sgroup);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /**
     * Sets a property; keys keep the order in which they were first set.
     */
    public void setPropertyObject(String key, Object value) {
        int i = propertyKeys.indexOf(key);
        if (i < 0) {
            propertyKeys.addElement(key);
            propertyValues.addElement(value);
        }
        else {
            propertyValues.setElementAt(value, i);
        }
    }

    public int getPropertyCount() {
        return propertyKeys.size();
    }

    public String getPropertyKey(int i) {
        return (String)propertyKeys.elementAt(i);
    }

    public Enumeration getPropertyKeys() {
        return propertyKeys.elements();
    }

    public Object getPropertyObject(String key) {
        int i = propertyKeys.indexOf(key);
        return (i < 0) ? null : propertyValues.elementAt(i);
    }

    /**
     * The property's value when it is a String, else null.
     */
    public String getProperty(String key) {
        Object value = getPropertyObject(key);
        return (value instanceof String) ? (String)value : null;
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup)sgroups.elementAt(i);
    }

    public int indexOf(Sgroup sgroup) {
        return sgroups.indexOf(sgroup);
    }

    /**
     * The first S-group holding the atom, or null.
     */
    public Sgroup findSgroupContaining(MolAtom atom) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            for (int j = 0; j < sg.getAtomCount(); j++) {
                if (sg.getAtom(j) == atom) {
                    return sg;
                }
            }
        }
        return null;
    }

    public boolean isSgroup() {
        return false;
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * The molecule as text of the format, as "format:options": the text of open, if any, and of
     * one convert.
     * @throws IllegalArgumentException for a bad format block, or a molecule that the format
     *         cannot hold
     */
    public String toFormat(String fmt) {
        MolExport export = new MolExport();
        Object head = export.open(fmt);
        try {
            String text = (String)export.convert(this);
            return (head == null) ? text : head + text;
        }
        catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Gives m this molecule's atoms, bonds, S-groups, dimension, chiral flag, name, comment and
     * properties: the same objects, not copies. An R-group query gets the structure as its root,
     * and the name, comment and properties itself.
     */
    public void clonelesscopy(Molecule m) {
        Molecule target = m;
        if (m instanceof RgMolecule) {
            target = new Molecule();
            ((RgMolecule)m).setRoot(target);
        }
        target.addGraph(this);
        for (int i = 0; i < getSgroupCount(); i++) {
            target.addSgroup(getSgroup(i));
        }
        target.setDim(getDim());
        target.setAbsStereo(isAbsStereo());
        m.setName(name);
        m.setComment(comment);
        for (int i = 0; i < getPropertyCount(); i++) {
            m.setPropertyObject(getPropertyKey(i), propertyValues.elementAt(i));
        }
    }
}
