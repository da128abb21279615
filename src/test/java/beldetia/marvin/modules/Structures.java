package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Small structures and text helpers shared by the tests.
 */
final class Structures {

    private Structures() {
    }

    /**
     * A chain of the given atoms, 1.54 apart along x, joined by single bonds.
     */
    static Molecule chain(int... atnos) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            MolAtom a = new MolAtom(atnos[i], i * 1.54, 0);
            m.add(a);
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), a, 1));
            }
        }
        return m;
    }

    static String[] lines(String text) {
        return text.split("\n", -1);
    }

    /**
     * The first line that starts with prefix, or null.
     */
    static String line(String text, String prefix) {
        String[] l = lines(text);
        for (int i = 0; i < l.length; i++) {
            if (l[i].startsWith(prefix)) {
                return l[i];
            }
        }
        return null;
    }
}
