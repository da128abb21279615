import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds ethanolate (three atoms, one charged, a string property) and prints it as mol and sdf.
 */
public class ExportExample {
    public static void main(String[] args) {
        Molecule mol = new Molecule();
        mol.setName("ethanolate");
        MolAtom c1 = new MolAtom(6, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0);
        MolAtom o = new MolAtom(8, 2.31, 1.33);
        o.setCharge(-1);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 1));
        mol.setProperty("SOURCE", "example");
        System.out.print(mol.toFormat("mol"));
        System.out.print(mol.toFormat("sdf"));
    }
}
