/*
 * Checks how S-groups are written: sgroups() builds a seven-atom chain with a superatom, a
 * multiple group, a repeating unit nested in it and a data group, and the tests compare the V2000
 * M lines and the V3000 SGROUP block. Further tests cover the order of crossing bonds and where
 * long data lines are split.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.Structures.chain;
import static beldetia.marvin.modules.Structures.line;
import static beldetia.marvin.modules.Structures.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import org.junit.Test;

/**
 * S-groups in V2000 and V3000.
 */
public class SgroupTest {

    /**
     * Repeated to build data lines of known length, so the expected split pieces can be cut from
     * the same text.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    /**
     * A chain of 7 atoms with 1 SUP on atoms 2-3, 2 MUL on 4-5, 3 SRU on 6 inside the MUL and
     * 4 DAT on 7 holding a short and a 150-character data line.
     */
    private static Molecule sgroups() {
        Molecule m = chain(6, 6, 8, 6, 6, 6, 7);
        Sgroup sup = new Sgroup(0);
        sup.add(m.getAtom(1));
        sup.add(m.getAtom(2));
        sup.setSubscript("OMe");
        m.addSgroup(sup);
        MultipleSgroup mul = new MultipleSgroup();
        mul.add(m.getAtom(3));
        mul.add(m.getAtom(4));
        mul.addRepeatingUnitAtom(m.getAtom(3));
        mul.setMultiplier(2);
        mul.setXState(1);
        mul.setExpanded(true);
        m.addSgroup(mul);
        Sgroup sru = new Sgroup(2);
        sru.add(m.getAtom(5));
        sru.setSubType(1);
        sru.setConnectivity(2);
        sru.setParentSgroup(mul);
        m.addSgroup(sru);
        DataSgroup dat = new DataSgroup();
        dat.add(m.getAtom(6));
        dat.setFieldName("pKa");
        dat.setFieldType(2);
        dat.setUnits("log units");
        dat.setQueryCode("<");
        dat.setQueryOp("5");
        dat.setXY(1.54, 3.08);
        dat.setDataDetached(true);
        dat.setAbsolutePlacement(true);
        dat.setTag('T');
        dat.setPos(3);
        dat.addDataLine("4.5");
        // Six copies give 156 characters, cut to 150, which V2000 splits into SCD pieces of 69 and
        // 69 and a closing SED of 12.
        String data = ALPHABET + ALPHABET + ALPHABET + ALPHABET + ALPHABET + ALPHABET;
        dat.addDataLine(data.substring(0, 150));
        m.addSgroup(dat);
        return m;
    }

    @Test
    public void writesSgroupsInV2000() {
        String s = sgroups().toFormat("mol");
        // Three copies make 78 characters, a multiple of 26, so the second SCD piece, which starts
        // at offset 69, can be rebuilt by wrapping round to the start.
        String data = ALPHABET + ALPHABET + ALPHABET;
        // SUP on atoms 2 and 3 crosses bonds 1 and 3, and MUL on atoms 4 and 5 crosses bonds 3 and
        // 5. At 0.825 per step atoms 4, 5 and 6 sit at x 2.475, 3.3 and 4.125, so each bracket
        // stands 0.42 outside the group's end atoms (2.055 and 3.72 for MUL, 3.705 and 4.545 for
        // SRU) and spans y -0.42 to 0.42. The data position 1.54, 3.08 is scaled the same way to
        // 0.825, 1.65, and field type 2 is written as N.
        assertTrue(s, s.endsWith(
            "M  STY  4   1 SUP   2 MUL   3 SRU   4 DAT\nM  SPL  1   3   2\n"
            + "M  SAL   1  2   2   3\nM  SBL   1  2   1   3\nM  SMT   1 OMe\n"
            + "M  SAL   2  2   4   5\nM  SPA   2  1   4\n"
            + "M  SDI   2  4    2.0550   -0.4200    2.0550    0.4200\n"
            + "M  SDI   2  4    3.7200    0.4200    3.7200   -0.4200\n"
            + "M  SBL   2  2   3   5\nM  SMT   2 2\nM  SDS EXP  1   2\n"
            + "M  SST  1   3 ALT\nM  SCN  1   3 HT \nM  SAL   3  1   6\n"
            + "M  SDI   3  4    3.7050   -0.4200    3.7050    0.4200\n"
            + "M  SDI   3  4    4.5450    0.4200    4.5450   -0.4200\n"
            + "M  SAL   4  1   7\n"
            + "M  SDT   4 pKa                           N log units           < 5\n"
            + "M  SDD   4     0.8250    1.6500    DA    ALL  1    T  3  \n"
            + "M  SED   4 4.5\n"
            + "M  SCD   4 " + data.substring(0, 69) + "\n"
            + "M  SCD   4 " + data.substring(69, 78) + data.substring(0, 60) + "\n"
            + "M  SED   4 " + data.substring(60, 72) + "\nM  END\n"));
    }

    @Test
    public void writesSgroupsInV3000() {
        String s = sgroups().toFormat("mol:V3");
        String[] l = lines(s);
        for (int i = 0; i < l.length; i++) {
            // No V3000 line may pass 80 characters; the expectations below show long S-group lines
            // continuing with a trailing - on the next M V30 line.
            assertTrue(l[i], l[i].length() <= 80);
        }
        assertTrue(s, s.contains("\nM  V30 COUNTS 7 6 4 0 0\n"));
        assertTrue(s, s.contains(
            "\nM  V30 BEGIN SGROUP\n"
            + "M  V30 1 SUP 0 ATOMS=(2 2 3) XBONDS=(2 1 3) LABEL=OMe\n"
            + "M  V30 2 MUL 0 ATOMS=(2 4 5) XBONDS=(2 3 5) BRKXYZ=(9 6.944 -\n"));
        // The expanded flag becomes ESTATE=E and the repeating-unit atom becomes PATOMS=(1 4).
        assertTrue(s, s.contains(" PATOMS=(1 4) MULT=2 ESTATE=E\nM  V30 3 SRU 0 ATOMS=(1 6) BRKXYZ=(9 "));
        // Unlike the V2000 SDD line, FIELDDISP keeps the unscaled position 1.5400 3.0800.
        assertTrue(s, s.contains("\nM  V30 SUBTYPE=ALT CONNECT=HT PARENT=2\n"
                                 + "M  V30 4 DAT 0 ATOMS=(1 7) FIELDNAME=pKa FIELDINFO=\"N log units\" -\n"
                                 + "M  V30 FIELDDISP=\"    1.5400    3.0800    DA    ALL  1    T  3\" "
                                 + "QUERYTYPE=< -\nM  V30 QUERYOP=5 FIELDDATA=4.5 -\n"
                                 + "M  V30 FIELDDATA=abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvw"
                                 + "xyzabcdefghij-\nM  V30 klmnop"));
        assertTrue(s, s.endsWith("efghijklmnopqrst\nM  V30 END SGROUP\nM  V30 END CTAB\nM  END\n"));
    }

    @Test
    public void listsCrossingBondsInAtomOrder() {
        Molecule m = chain(6, 6, 6, 6);
        Sgroup sup = new Sgroup(0);
        sup.add(m.getAtom(2));
        sup.add(m.getAtom(1));
        m.addSgroup(sup);
        // bond 2 joins two atoms inside; bond 3 comes first, from the first atom added
        assertEquals("M  SBL   1  2   3   1", line(m.toFormat("mol"), "M  SBL"));
        // only SUP and MUL groups list them
        Sgroup gen = new Sgroup(12);
        gen.add(m.getAtom(0));
        Molecule g = chain(6, 6);
        g.addSgroup(gen);
        assertNull(line(g.toFormat("mol"), "M  SBL"));
    }

    @Test
    public void splitsDataOnlyPast69Characters() {
        Molecule m = chain(6);
        DataSgroup dat = new DataSgroup();
        dat.add(m.getAtom(0));
        String data = (ALPHABET + ALPHABET + ALPHABET).substring(0, 69);
        dat.addDataLine(data);
        dat.addDataLine(data + "z");
        m.addSgroup(dat);
        String s = m.toFormat("mol");
        // A 69-character line fits one SED; 70 characters give a full SCD of 69 followed by SED z.
        assertTrue(s, s.endsWith("M  SED   1 " + data + "\nM  SCD   1 " + data + "\nM  SED   1 z\nM  END\n"));
    }
}
