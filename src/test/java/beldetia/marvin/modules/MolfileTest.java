/*
 * Checks molfile text from Molecule.toFormat and MolExport: the V2000 header, counts, atom, bond
 * and property lines, the switch to V3000 by option or by size, compact csmol lines, and option
 * parsing. Structures.lines splits the output so single lines can be compared by index.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.Structures.chain;
import static beldetia.marvin.modules.Structures.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * V2000 and V3000 molfiles, compact lines and options.
 */
public class MolfileTest {

    @Test
    public void writesV2000Molfile() {
        Molecule m = chain(6, 6, 8);
        m.setName("ethanolate");
        m.setComment("two\nlines");
        m.setAbsStereo(true);
        m.getAtom(2).setCharge(-1);
        m.setPropertyObject("conformerinfoenergy", Double.valueOf(12.3));
        String[] l = lines(m.toFormat("mol"));
        assertEquals("ethanolate", l[0]);
        assertTrue(l[1], l[1].matches("  Marvin  \\d{10}2D {10}    12\\.30000"));
        assertEquals("two lines", l[2]);
        // The fifth counts field is 1 because setAbsStereo(true) sets the chiral flag.
        assertEquals("  3  2  0  0  1  0            999 V2000", l[3]);
        // a 2D bond of 1.54 comes out 0.825 long
        assertEquals("    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0", l[5]);
        // Charge -1 appears twice: as code 5 in the atom line's charge column and as an M CHG
        // entry for atom 3.
        assertEquals("    1.6500    0.0000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0", l[6]);
        assertEquals("  1  2  1  0  0  0  0", l[7]);
        assertEquals("  2  3  1  0  0  0  0", l[8]);
        assertEquals("M  CHG  1   3  -1", l[9]);
        assertEquals("M  END", l[10]);
    }

    @Test
    public void writesV3000WhenAskedOrNeeded() throws Exception {
        Molecule m = chain(6, 8);
        MolAtom c = m.getAtom(0);
        c.setCharge(1);
        c.setRadical(1);
        c.setMassno(13);
        c.setValenceProp(4);
        c.setQProp("H", 2);
        c.setStereoCare(true);
        c.setReactionStereo(1);
        c.setQProp("s", 2);
        String s = m.toFormat("mol:V3");
        // V3000 keeps the oxygen at the unscaled 1.54, and the first atom's properties continue
        // with a trailing - onto a second M V30 line that holds SUBST=2.
        assertTrue(s, s.contains("\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\n"
                                 + "M  V30 COUNTS 2 1 0 0 0\nM  V30 BEGIN ATOM\n"
                                 + "M  V30 1 C 0 0 0 0 CHG=1 RAD=2 MASS=13 VAL=4 HCOUNT=2 STBOX=1"
                                 + " INVRET=1 -\nM  V30 SUBST=2\nM  V30 2 O 1.54 0 0 0\n"
                                 + "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\n"
                                 + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n"));

        int[] carbons = new int[1000];
        java.util.Arrays.fill(carbons, 6);
        Molecule big = chain(carbons);
        // V2000 count fields hold three digits, so 1000 atoms turn plain mol into V3000 by
        // themselves, while forcing V2 makes convert throw MolExportException.
        assertTrue(big.toFormat("mol").contains("M  V30 COUNTS 1000 999 0 0 0\n"));
        MolExport export = new MolExport();
        export.open("mol:V2");
        try {
            export.convert(big);
            fail("V2 with 1000 atoms");
        }
        catch (MolExportException expected) {
        }
    }

    @Test
    public void writesCompactLinesInCsFormats() {
        Molecule m = chain(6, 8, 7);
        m.getAtom(1).setAtomMap(1);
        m.getAtom(2).setXYZ(0, 0, -1.54);
        String[] l = lines(m.toFormat("csmol"));
        assertEquals("  3  2  0  0  0  0            999 V2000", l[3]);
        // x and y in four base64 digits each, offset by 2^23, then the atom number in two
        assertEquals("000W000W60", l[4]);
        // an atom map needs the full line
        assertEquals("    0.8250    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  1  0  0", l[5]);
        // z is written only when it is not 0
        assertEquals("000W000W6-zV70", l[6]);
        assertEquals("10201", l[7]);
        assertEquals("M  END", l[9]);
    }

    @Test
    public void readsOptions() {
        Molecule m = chain(6, 6);
        // Option b2.0 sets the V2000 bond length, so the second carbon sits at 2.0000 instead of
        // 0.8250.
        assertTrue(m.toFormat("mol:b2.0").contains("\n    2.0000    0.0000    0.0000 C "));
        assertTrue(m.toFormat("mol:V3").contains("\nM  V30 2 C 1.54 0 0 0\n"));
        assertTrue(m.toFormat("mol:V3,P").contains("\nM  V30 2 C 1.54 0.0 0.0 0\n"));
        // V needs a version digit, e needs a following a or c, and x is unknown; open rejects each
        // while parsing.
        String[] bad = {"V", "V4", "V3e", "V3ex", "x"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new MolExport().open("mol:" + bad[i]);
                fail(bad[i]);
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }
}
