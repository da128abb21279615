/*
 * Checks stereo output: centre(wedge) builds one carbon with three ligands and puts the given
 * wedge bits on its bond to the oxygen, and the tests compare the resulting atom parity, bond
 * stereo codes, V3000 stereo collections and the enhanced-stereo options V3ea and V3ec.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.Structures.chain;
import static beldetia.marvin.modules.Structures.line;
import static beldetia.marvin.modules.Structures.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

/**
 * Parity, wedges, stereo groups and enhanced stereo conversion.
 */
public class StereoTest {

    /**
     * The parity example of the model: atom 1 at the origin with three ligands, the bond to
     * atom 3 carrying the wedge flags.
     */
    private static Molecule centre(int wedge) {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0);
        MolAtom a1 = new MolAtom(6, 0, 1.54);
        MolAtom a2 = new MolAtom(8, 1.33, -0.77);
        MolAtom a3 = new MolAtom(7, -1.33, -0.77);
        m.add(c);
        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(new MolBond(c, a1, 1));
        // Only this bond takes the wedge bits, and it starts at the centre atom.
        m.add(new MolBond(c, a2, 1 | wedge));
        m.add(new MolBond(c, a3, 1));
        return m;
    }

    @Test
    public void writesParity() {
        int[] wedges = {0, 8, 16, 24};
        // Wedge values 0, 8, 16 and 24 give parity 0 to 3, matching the loop index, and the same
        // numbers as CFG in V3000, where 0 writes no CFG.
        for (int i = 0; i < wedges.length; i++) {
            Molecule m = centre(wedges[i]);
            assertEquals("    0.0000    0.0000    0.0000 C   0  0  " + i
                         + "  0  0  0  0  0  0  0  0  0", lines(m.toFormat("mol"))[4]);
            assertEquals("M  V30 1 C 0 0 0 0" + (i == 0 ? "" : " CFG=" + i),
                         line(m.toFormat("mol:V3"), "M  V30 1 C"));
        }
        // with a fourth ligand the wedge from atom 1 still gives 1; one that starts at the
        // ligand gives nothing
        String[] starts = {"centre", "ligand"};
        for (int i = 0; i < 2; i++) {
            Molecule m = centre(i == 0 ? 8 : 0);
            MolAtom f = new MolAtom(9, 0, -1.54);
            m.add(f);
            m.add(i == 0 ? new MolBond(m.getAtom(0), f, 1) : new MolBond(f, m.getAtom(0), 1 | 8));
            // Character 41 is the last parity column: 30 coordinate characters, a space, a
            // three-character symbol, two mass and three charge columns fill 0 to 38.
            assertEquals(starts[i], i == 0 ? '1' : '0', lines(m.toFormat("mol"))[4].charAt(41));
        }
    }

    @Test
    public void writesWedgeCodes() {
        int[] wedges = {8, 16, 24};
        String[] v2 = {"1", "6", "4"};
        String[] v3 = {"1", "3", "2"};
        for (int i = 0; i < wedges.length; i++) {
            Molecule m = centre(wedges[i]);
            // lines[9] is the second bond, atom 1 to atom 3; wedges 8, 16 and 24 give V2000 codes
            // 1, 6 and 4 but V3000 CFG 1, 3 and 2.
            assertEquals("  1  3  1  " + v2[i] + "  0  0  0", lines(m.toFormat("mol"))[9]);
            assertEquals("M  V30 2 1 1 3 CFG=" + v3[i], line(m.toFormat("mol:V3"), "M  V30 2 1"));
        }
        Molecule either = new Molecule();
        MolAtom a = new MolAtom(6);
        MolAtom b = new MolAtom(6, 1.54, 0);
        either.add(a);
        either.add(b);
        either.add(new MolBond(a, b, 2 | 0x60));
        // The 0x60 bits on a double bond give stereo code 3 in its bond line.
        assertEquals("  1  2  2  3  0  0  0", lines(either.toFormat("mol"))[6]);
    }

    @Test
    public void writesStereoGroupsInV3000() {
        Molecule m = centre(8);
        m.getAtom(0).setStereoGroupType(2);
        m.getAtom(0).setStereoGroupNumber(1);
        m.getAtom(1).setStereoGroupType(1);
        m.getAtom(2).setStereoGroupType(3);
        m.getAtom(2).setStereoGroupNumber(2);
        m.getAtom(3).setStereoGroupType(3);
        m.getAtom(3).setStereoGroupNumber(2);
        // Stereo groups make plain mol output V3000, and the collection lists ABS, REL1 and RAC2
        // for the atoms set above, atoms 3 and 4 sharing RAC2.
        assertTrue(m.toFormat("mol").endsWith(
            "M  V30 END BOND\nM  V30 BEGIN COLLECTION\nM  V30 MDLV30/STEABS ATOMS=(1 2)\n"
            + "M  V30 MDLV30/STEREL1 ATOMS=(1 1)\nM  V30 MDLV30/STERAC2 ATOMS=(2 3 4)\n"
            + "M  V30 END COLLECTION\nM  V30 END CTAB\nM  END\n"));

        // groups in an R-group member or a reaction component choose V3000 too
        Molecule member = centre(8);
        member.getAtom(0).setStereoGroupType(3);
        member.getAtom(0).setStereoGroupNumber(1);
        RgMolecule rg = new RgMolecule();
        rg.setRoot(chain(115));
        rg.addRgroupMember(1, member);
        String s = rg.toFormat("rgf");
        assertTrue(s, s.contains("M  V30 BEGIN RGROUP 1\n"));
        // The root carries no stereo groups, so the member's group alone switches the RGfile to
        // V3000.
        assertTrue(s, s.contains("M  V30 MDLV30/STERAC1 ATOMS=(1 1)\n"));
        Molecule product = centre(16);
        product.getAtom(0).setStereoGroupType(1);
        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(chain(6));
        rxn.addProduct(product);
        s = rxn.toFormat("rxn");
        assertTrue(s, s.startsWith("$RXN V3000\n"));
        assertTrue(s, s.contains("M  V30 MDLV30/STEABS ATOMS=(1 1)\n"));
    }

    @Test
    public void convertsEnhancedStereo() throws Exception {
        // V3ea puts the ungrouped parity centre into ABS and V3ec into RAC group 1, except that
        // with the chiral flag set EnhStereoConverter chooses ABS as well.
        assertTrue(centre(8).toFormat("mol:V3ea").contains("MDLV30/STEABS ATOMS=(1 1)\n"));
        assertTrue(centre(8).toFormat("mol:V3ec").contains("MDLV30/STERAC1 ATOMS=(1 1)\n"));
        Molecule chiral = centre(8);
        chiral.setAbsStereo(true);
        assertTrue(chiral.toFormat("mol:V3ec").contains("MDLV30/STEABS ATOMS=(1 1)\n"));
        Molecule grouped = centre(8);
        grouped.getAtom(0).setStereoGroupType(2);
        grouped.getAtom(0).setStereoGroupNumber(4);
        String s = grouped.toFormat("mol:V3ea");
        assertTrue(s, s.contains("MDLV30/STEREL4 ATOMS=(1 1)\n"));
        // An atom already in a group keeps it, REL4 here, so no ABS group appears.
        assertFalse(s, s.contains("STEABS"));
        try {
            new MolExport().open("mol:V3e");
            fail("V3e");
        }
        catch (IllegalArgumentException expected) {
        }
        // a later open without the option converts nothing
        MolExport export = new MolExport();
        export.open("mol:V3ea");
        export.open("mol");
        Molecule plain = centre(8);
        assertTrue(((String)export.convert(plain)).contains(" V2000\n"));
        // The plain export writes V2000 and leaves the centre atom with stereo group type 0.
        assertEquals(0, plain.getAtom(0).getStereoGroupType());
    }
}
