/*
 * Keeps a reaction's components in three lists and counts atoms and bonds across all of them by
 * building a new union graph each time, with reactants first, then products, then agents. Each add
 * makes this reaction the component's parent.
 */
package beldetia.struc;

import java.util.Vector;

/**
 * A reaction: reactants, products and agents, each a molecule with this reaction as parent.
 */
public class RxnMolecule extends Molecule {

    private Vector reactants = new Vector();
    private Vector products = new Vector();
    private Vector agents = new Vector();

    public void addReactant(Molecule m) {
        addComponent(reactants, m);
    }

    public void addProduct(Molecule m) {
        addComponent(products, m);
    }

    public void addAgent(Molecule m) {
        addComponent(agents, m);
    }

    /**
     * Duplicates are not checked, so a molecule added twice appears twice in the union and its
     * atoms are counted twice.
     */
    private void addComponent(Vector components, Molecule m) {
        components.addElement(m);
        m.setParent(this);
    }

    public int getReactantCount() {
        return reactants.size();
    }

    public int getProductCount() {
        return products.size();
    }

    public int getAgentCount() {
        return agents.size();
    }

    public Molecule getReactant(int i) {
        return (Molecule)reactants.elementAt(i);
    }

    public Molecule getProduct(int i) {
        return (Molecule)products.elementAt(i);
    }

    public Molecule getAgent(int i) {
        return (Molecule)agents.elementAt(i);
    }

    public boolean isReaction() {
        return true;
    }

    /**
     * A graph holding the atoms and bonds of every component.
     */
    public MoleculeGraph getGraphUnion() {
        MoleculeGraph union = new MoleculeGraph();
        Vector[] parts = {reactants, products, agents};
        for (int k = 0; k < parts.length; k++) {
            for (int i = 0; i < parts[k].size(); i++) {
                // Each component adds its own union, so an R-group query component contributes its
                // root and every member.
                union.addGraph(((Molecule)parts[k].elementAt(i)).getGraphUnion());
            }
        }
        return union;
    }

    /**
     * The atoms of all components.
     */
    public int getAtomCount() {
        // The union is rebuilt on each call. For example, a 3-atom reactant and a 2-atom product
        // give 5. Atoms added to the reaction itself are not counted.
        return getGraphUnion().getAtomCount();
    }

    /**
     * The bonds of all components.
     */
    public int getBondCount() {
        return getGraphUnion().getBondCount();
    }
}
