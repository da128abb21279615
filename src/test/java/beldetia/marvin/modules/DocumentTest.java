/*
 * Checks through JUnit how MolExport and Molecule.toFormat write whole documents: SDF records with
 * property blocks, RDF files with nested molecules and registry references, RXN files in V2000 and
 * V3000, and RGfiles for R-group queries. Each test builds small chains with Structures.chain and
 * matches the text against fixed strings or regular expressions. Some tests reuse one MolExport,
 * so a convert result there also depends on the earlier open and convert calls.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.Structures.chain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

/**
 * SDF, RDF, reactions, R-group queries and Molecule.toFormat.
 */
public class DocumentTest {

    /**
     * One carbon at the origin: counts line, atom line and M END. Tests put a newline before it,
     * so finding it at the end of an output pins the whole connection table.
     */
    private static final String CTAB_C =
        "  1  0  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    @Test
    public void writesSdfRecords() throws Exception {
        Molecule m = chain(6);
        m.setProperty("B", "2");
        m.setProperty("EMPTY", "");
        m.setProperty("A", "1");
        MolExport export = new MolExport();
        // For SDF, open yields no header text, so each record comes from convert alone.
        assertNull(export.open("sdf"));
        String s = (String)export.convert(m);
        // Properties come out in the order they were set, B before A, and the property whose value
        // is empty is left out.
        assertTrue(s, s.endsWith("\n" + CTAB_C + ">  <B>\n2\n\n>  <A>\n1\n\n$$$$\n"));
        assertTrue(((String)export.convert(chain(6))).endsWith("\nM  END\n$$$$\n"));
    }

    @Test
    public void writesRdfRecords() throws Exception {
        Molecule m = chain(6);
        m.setProperty("NAME", "methane");
        Molecule solvent = chain(8);
        m.setPropertyObject("SOLVENT", solvent);
        Molecule big = chain(6);
        big.getAtom(0).setStereoGroupType(1);
        m.setPropertyObject("BIG", big);
        MolExport export = new MolExport();
        String head = (String)export.open("rdf");
        // The RDF header holds the version line and a $DATM stamp in a two-digit date and time
        // pattern, which is why a regex is matched instead of a fixed string.
        assertTrue(head, head.matches("\\$RDFILE 1\n\\$DATM    \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d\n"));
        String s = (String)export.convert(m);
        assertTrue(s, s.startsWith("$MFMT\n\n"));
        // A property whose value is a molecule is written as a $DATUM that opens a nested $MFMT
        // block, after the plain-text NAME property.
        assertTrue(s, s.contains("\n" + CTAB_C + "$DTYPE NAME\n$DATUM methane\n"
                                 + "$DTYPE SOLVENT\n$DATUM $MFMT\n\n"));
        // a molecule that needs V3000 is written so
        assertTrue(s, s.contains("$DTYPE BIG\n$DATUM $MFMT\n\n"));
        // The stereo group type set on BIG's first atom is what brings in the V3000 counts line.
        assertTrue(s, s.contains("999 V3000\n"));

        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(chain(6));
        rxn.addProduct(chain(8));
        assertTrue(((String)export.convert(rxn)).startsWith("$RFMT\n$RXN\n"));
    }

    @Test
    public void writesRegistryReferencesInRdf() throws Exception {
        MolExport export = new MolExport();
        export.open("rdf");
        String[] regnos = {"MI123", "ME1", "RI2", "RE3"};
        // Each two-letter prefix picks its registry line and the digits after it become the
        // number, so MI123 gives $MIREG 123.
        String[] lines = {"$MIREG 123\n", "$MEREG 1\n", "$RIREG 2\n", "$REREG 3\n"};
        for (int i = 0; i < regnos.length; i++) {
            Molecule m = chain(6);
            m.setProperty("$REGNO", regnos[i]);
            m.setPropertyObject("SELF", m);
            assertTrue(((String)export.convert(m)).startsWith(lines[i]));
        }
        // the root of an R-group query counts as the record itself
        RgMolecule rg = new RgMolecule();
        rg.setProperty("$REGNO", "MI9");
        rg.setPropertyObject("SELF", rg.getRoot());
        assertTrue(((String)export.convert(rg)).startsWith("$MIREG 9\n"));
        // an unknown prefix, or no property holding the record, writes the structure
        Molecule unknown = chain(6);
        unknown.setProperty("$REGNO", "XX1");
        unknown.setPropertyObject("SELF", unknown);
        assertTrue(((String)export.convert(unknown)).startsWith("$MFMT\n"));
        Molecule plain = chain(6);
        plain.setProperty("$REGNO", "MI7");
        assertTrue(((String)export.convert(plain)).startsWith("$MFMT\n"));
    }

    @Test
    public void writesReactions() throws Exception {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setComment("note");
        rxn.addReactant(chain(6));
        rxn.addProduct(chain(6));
        rxn.addAgent(chain(6));
        String s = rxn.toFormat("rxn");
        // With an agent the counts line has three fields, 1 1 1, and each of the three components
        // is a $MOL block with a blank name line, a Marvin program line with a 10-digit stamp and
        // 2D, an empty comment line and CTAB_C.
        assertTrue(s, s.matches("\\$RXN\n\n  Marvin       \\d{12}\nnote\n  1  1  1\n"
                                + "(\\$MOL\n\n  Marvin  \\d{10}2D {10}\n\n\\Q" + CTAB_C + "\\E){3}"));
        s = rxn.toFormat("rxn:V3");
        assertTrue(s, s.startsWith("$RXN V3000\n\n"));
        assertTrue(s, s.contains("\nnote\nM  V30 COUNTS 1 1 1\nM  V30 BEGIN REACTANT\n"
                                 + "M  V30 BEGIN CTAB\nM  V30 COUNTS 1 0 0 0 0\n"));
        assertTrue(s, s.contains("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n"));
        assertTrue(s, s.endsWith("M  V30 END CTAB\nM  V30 END AGENT\nM  END\n"));

        RxnMolecule noAgent = new RxnMolecule();
        noAgent.addReactant(chain(6));
        noAgent.addProduct(chain(6));
        // Without an agent the counts line drops its third field in both V2000 (1 1) and V3000
        // (COUNTS 1 1).
        assertTrue(noAgent.toFormat("rxn").contains("\n\n  1  1\n$MOL\n"));
        assertTrue(noAgent.toFormat("rxn:V3").contains("\nM  V30 COUNTS 1 1\n"));
        // a reaction with no R-group wrapper asked for as an RGfile is written as an RXN
        assertTrue(noAgent.toFormat("rgf:V2").startsWith("$RXN\n\n  Marvin       "));

        // a V3000 reaction after a V2000 record of the same exporter is not scaled
        MolExport export = new MolExport();
        export.open("rxn");
        export.convert(noAgent);
        RxnMolecule grouped = new RxnMolecule();
        grouped.addReactant(chain(6, 6));
        grouped.getReactant(0).getAtom(0).setStereoGroupType(1);
        // chain(6, 6) puts the second carbon 1.54 along x; the V3000 line keeps 1.54, whereas the
        // V2000 writing of the earlier record scales that distance to 0.825.
        assertTrue(((String)export.convert(grouped)).contains("\nM  V30 2 C 1.54 0 0 0\n"));
    }

    @Test
    public void writesRgroupQueries() {
        Molecule root = chain(6, 115, 115);
        root.getAtom(1).setRgroup(1);
        root.getAtom(2).setRgroup(2);
        RgMolecule rg = new RgMolecule();
        rg.setName("query");
        rg.setRoot(root);
        rg.addRgroupMember(1, chain(8));
        rg.addRgroupMember(2, chain(7));
        rg.addRgroupMember(1, chain(17));
        // The packed value and the range ">2" for the first R-group come out as the LOG fields 2,
        // 1 and >2 in V2000 and as RLOGIC 2 1 >2 in V3000.
        rg.setRlogic(0, 1 | (2 << 6) | (1 << 12));
        rg.setRlogicRange(0, ">2");
        rg.setRlogic(1, 2);
        String s = rg.toFormat("rgf");
        // The root's RGP line pairs atom 2 with R1 and atom 3 with R2; both members of R1 share
        // one $RGP block, each in its own $CTAB.
        assertTrue(s, s.matches("\\$MDL  REV  1 \\d{10}\n\\$MOL\n\\$HDR\nquery\n.*\n\n\\$END HDR\n"
                                + "\\$CTAB\n  3  2  0(.*\n)*M  LOG  1   1   2   1   >2\n"
                                + "M  LOG  1   2   0   0   \nM  RGP  2   2   1   3   2\nM  END\n"
                                + "\\$END CTAB\n\\$RGP\n   1\n\\$CTAB\n(.*\n)*"
                                + "\\$END CTAB\n\\$CTAB\n(.*\n)*\\$END CTAB\n\\$END RGP\n"
                                + "\\$RGP\n   2\n\\$CTAB\n(.*\n)*\\$END RGP\n\\$END MOL\n"));
        // The three members are single O, N and Cl atoms, so splitting on their symbols gives four
        // pieces and thus three matches.
        assertEquals(3, s.split("Cl|O  |N  ").length - 1);

        s = rg.toFormat("mol:V3");
        assertTrue(s, s.contains("M  V30 2 R# 1.54 0 0 0 RGROUPS=(1 1)\n"));
        assertTrue(s, s.contains("M  V30 END CTAB\nM  V30 BEGIN RGROUP 1\nM  V30 RLOGIC 2 1 >2\n"
                                 + "M  V30 BEGIN CTAB\n"));
        assertTrue(s, s.contains("M  V30 END RGROUP\nM  V30 BEGIN RGROUP 2\nM  V30 RLOGIC 0 0 \"\"\n"));

        // R-groups on a reaction root give the V3000 reaction
        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(root);
        rxn.addProduct(chain(6));
        RgMolecule rgRxn = new RgMolecule();
        rgRxn.setRoot(rxn);
        rgRxn.addRgroupMember(1, chain(9));
        s = rgRxn.toFormat("rxn");
        // A reaction root with R-group members is written as a V3000 RXN even though plain rxn is
        // asked for, with the RGROUP blocks after the product.
        assertTrue(s, s.startsWith("$RXN V3000\n"));
        assertTrue(s, s.contains("M  V30 END PRODUCT\nM  V30 BEGIN RGROUP 1\n"));

        Molecule plain = chain(6);
        plain.setName("plain");
        s = plain.toFormat("rgf");
        // A plain molecule as an RGfile still gets the $MDL header and the $HDR block, but holds
        // one $CTAB and no $RGP block.
        assertTrue(s, s.matches("\\$MDL  REV  1 \\d{10}\n\\$MOL\n\\$HDR\nplain\n.*\n\n\\$END HDR\n"
                                + "\\$CTAB\n\\Q" + CTAB_C + "\\E\\$END CTAB\n\\$END MOL\n"));
    }

    @Test
    public void toFormatWritesOneDocument() {
        Molecule m = chain(6);
        m.setProperty("K", "v");
        assertTrue(m.toFormat("mol").endsWith("\n" + CTAB_C));
        assertTrue(m.toFormat("SDF").endsWith("\n" + CTAB_C + ">  <K>\nv\n\n$$$$\n"));
        String rdf = m.toFormat("rdf");
        assertTrue(rdf, rdf.matches("\\$RDFILE 1\n\\$DATM .*\n\\$MFMT\n(.*\n)*\\$DTYPE K\n\\$DATUM v\n"));
        try {
            m.toFormat("mol:b2,Z");
            fail("unknown option");
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
