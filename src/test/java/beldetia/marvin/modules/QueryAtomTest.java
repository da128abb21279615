/*
 * Checks how query features are written in V2000 and V3000: atom lists, R-group atoms, pseudo
 * atoms and aliases, attachment points, query properties and query strings, link nodes, and bond
 * flags. queries() builds one ten-atom chain holding all of them plus three extra bonds, and the
 * tests match pieces of the output text.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.Structures.chain;
import static beldetia.marvin.modules.Structures.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import org.junit.Test;

/**
 * Query atoms and bond flags.
 */
public class QueryAtomTest {

    /**
     * 1 list [C,N], 2 R2, 3 pseudo Ph, 4 pseudo Boc2, 5 C with a value and both attachment
     * points, 6 C with query properties, 7 N with a query string, 8 link node between 7 and 9,
     * 9 O, 10 C with an alias.
     */
    private static Molecule queries() {
        Molecule m = chain(110, 115, 117, 117, 6, 6, 7, 6, 8, 6);
        m.getAtom(0).setList(new int[] {6, 7});
        m.getAtom(1).setRgroup(2);
        m.getAtom(2).setAliasstr("Ph");
        m.getAtom(3).setAliasstr("Boc2");
        m.getAtom(4).setExtraLabel("val");
        m.getAtom(4).setAttach(3);
        MolAtom q = m.getAtom(5);
        q.setQProp("s", 0);
        q.setQProp("rb", 2);
        q.setQProp("u", 1);
        q.setQProp("H", 1);
        m.getAtom(6).setQuerystr("[N;!H0]");
        MolAtom link = m.getAtom(7);
        link.setMinRepetitions(1);
        link.setMaxRepetitions(3);
        link.setLinkNodeOuterAtom(0, 1);
        link.setLinkNodeOuterAtom(1, 0);
        m.getAtom(9).setAliasstr("Me");
        // With the nine chain bonds these three make the 12 in the counts line; their flag bits
        // show up as the topology column and the CTU line in V2000 and as TOPO and STBOX in V3000.
        m.add(new MolBond(m.getAtom(0), m.getAtom(9), 5 | 0x200));
        m.add(new MolBond(m.getAtom(1), m.getAtom(9), 6 | 0x400 | 0x100));
        m.add(new MolBond(m.getAtom(4), m.getAtom(9), 1 | 0x80));
        return m;
    }

    @Test
    public void writesQueryAtomsInV2000() {
        String s = queries().toFormat("mol");
        // The third counts field is 1 for the single list atom, which takes the symbol L.
        assertTrue(s, s.contains(" 10 12  1  0  0  0            999 V2000\n"
                                 + "    0.0000    0.0000    0.0000 L   0"));
        assertTrue(s, s.contains("    1.6500    0.0000    0.0000 Ph  0"));
        // Ph is written as the atom symbol, while Boc2 becomes A with its name in an alias block
        // further down.
        assertTrue(s, s.contains("    2.4750    0.0000    0.0000 A   0"));
        // Atom 6 sits at x 4.125, five steps of 0.825, and its H1 query property is written as 2
        // in the hydrogen count column.
        assertEquals("    4.1250    0.0000    0.0000 C   0  0  0  2  0  0  0  0  0  0  0  0",
                     line(s, "    4.1250"));
        assertTrue(s, s.contains("\n  1 10  5  0  0  1  0\n  2 10  6  0  0  2  0\n"));
        // The list comes out twice, as the L line for atom 1 and as M ALS; the link node becomes M
        // LIN with maximum 3 and outer atoms 7 and 9, and the s0 query property becomes SUB -1.
        assertTrue(s, s.endsWith("  1 F    2   6   7\nA    4\n'Boc2'\nA   10\nMe\nV    5 val\n"
                                 + "M  ALS   1  2 F C   N   \nM  RGP  1   2   2\n"
                                 + "M  APO  1   5   3\nM  LIN  1   8   3   7   9\n"
                                 + "M  SUB  1   6  -1\nM  RBC  1   6   2\nM  UNS  1   6   1\n"
                                 + "M  MRV SMA   6 [#6;s0;rb2;u1;H1]\nM  MRV SMA   7 [N;!H0]\n"
                                 + "M  MRV CTU  1  12\nM  END\n"));
    }

    @Test
    public void writesQueryAtomsInV3000() {
        String s = queries().toFormat("mol:V3");
        // In V3000 the list is written inline as [C,N], and the attachment value 3 on atom 5
        // becomes ATTCHPT=-1.
        assertTrue(s, s.contains("\nM  V30 1 [C,N] 0 0 0 0\nM  V30 2 R# 1.54 0 0 0 RGROUPS=(1 2)\n"
                                 + "M  V30 3 Ph 3.08 0 0 0\nM  V30 4 Boc2 4.62 0 0 0\n"
                                 + "M  V30 5 C 6.16 0 0 0 ATTCHPT=-1\n"
                                 + "M  V30 6 C 7.7 0 0 0 HCOUNT=1 SUBST=-1 UNSAT=1 RBCNT=2\n"));
        assertTrue(s, s.contains("\nM  V30 10 5 1 10 TOPO=1\nM  V30 11 6 2 10 TOPO=2 STBOX=1\n"));
        // The link node line gives minimum 1, maximum 3, two bonds, then the atom pairs 8-7 and
        // 8-9.
        assertTrue(s, s.contains("\nM  V30 END BOND\nM  V30 LINKNODE 1 3 2 8 7 8 9\n"));
    }

    @Test
    public void writesAtomLists() {
        Molecule m = chain(238, 110);
        m.getAtom(0).setList(new int[] {6, 7, 8, 9, 15, 16});
        m.getAtom(1).setList(new int[] {17});
        String s = m.toFormat("mol");
        // the L line holds five elements, the ALS line all of them
        assertTrue(s, s.contains("\n  1 T    5   6   7   8   9  15\n  2 F    1  17\n"
                                 + "M  ALS   1  6 T C   N   O   F   P   S   \n"
                                 + "M  ALS   2  1 F Cl  \n"));
        s = m.toFormat("mol:V3");
        // The first list is written as a NOT list, T in V2000 and "NOT [...]" in V3000, while the
        // one-element list keeps its brackets as [Cl].
        assertTrue(s, s.contains("\nM  V30 1 \"NOT [C,N,O,F,P,S]\" 0 0 0 0\nM  V30 2 [Cl] 1.54 "));
    }

    @Test
    public void writesAttachmentPointsInSgroupsOnlyWithStar() {
        Molecule m = chain(6, 6);
        m.getAtom(0).setAttach(1);
        Sgroup sup = new Sgroup(0);
        sup.add(m.getAtom(0));
        m.addSgroup(sup);
        assertNull(line(m.toFormat("mol"), "M  APO"));
        assertEquals("M  APO  1   1   1", line(m.toFormat("mol:*"), "M  APO"));
    }
}
