/*
 * Serializes a Molecule, reaction or R-group structure into connection-table text held in the
 * inherited stringBuffer: a V2000 or V3000 molfile, an RXN, an RGfile, an SDfile or an RDfile
 * record. open resets the option state and may return an RDF file header, and parseOption consumes
 * option letters one at a time. convert then picks the table version and the container layout,
 * dispatches to the V2000, V3000, reaction or RGfile writers, and appends property data for SDF
 * and RDF. Every writer appends to the one shared buffer. Helpers such as writeField and
 * writeCoordinate read the shared compactEncoding flag to choose between space-padded columns and
 * a 6-bit character encoding.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.util.EnhStereoConverter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements StereoConstants so that parity, wedge and stereo-group constants such as PARITY_ODD,
 * WEDGE_UP and STGRP_OR can be used unqualified.
 */
public class MolExport extends MolExportModule implements StereoConstants {
    
    // sgroup type codes, indexed by Sgroup.getType()
    private static final String[] sgroupTypeCodes = new String[13];
    // sgroup subtype codes, indexed by Sgroup.getSubType()
    private static final String[] sgroupSubTypeCodes = new String[4];
    // connectivity codes, indexed by Sgroup.getConnectivity()
    private static final String[] connectivityCodes = new String[4];
    // base64 alphabet used for the compact encoding in V2000 files
    private static final char[] base64Alphabet = new char[64];
    static {
        // Builds the 64-character table used by the compact encoding. Values 0-9 map to digits,
        // 10-35 to 'A'-'Z', 36-61 to 'a'-'z', 62 to '+' and 63 to '-'. For example, 44 maps to 'a'
        // + 8, which is 'i'.
        for (int i = 0; i < 64; i++) {
            char c = (char)
                ((i == 62) ? '+'
                 : (i == 63) ? '-'
                 : (i >= 36) ? 'a' + (i - 36)
                 : (i >= 10) ? 'A' + (i - 10)
                 : '0' + i);
            base64Alphabet[i] = c;
        }
        // The type codes are written verbatim in M  STY lines and in V3000 SGROUP records. The
        // writers give special treatment to index 0 (SUP), 1 (MUL) and 10 (DAT).
        sgroupTypeCodes[0] = "SUP";
        sgroupTypeCodes[1] = "MUL";
        sgroupTypeCodes[2] = "SRU";
        sgroupTypeCodes[3] = "MON";
        sgroupTypeCodes[4] = "MER";
        sgroupTypeCodes[5] = "COP";
        sgroupTypeCodes[6] = "CRO";
        sgroupTypeCodes[7] = "MOD";
        sgroupTypeCodes[8] = "MIX";
        sgroupTypeCodes[9] = "FOR";
        sgroupTypeCodes[10] = "DAT";
        sgroupTypeCodes[11] = "ANY";
        sgroupTypeCodes[12] = "GEN";
        // Index 0 is left null because both writers look up a subtype only when it is non-zero.
        sgroupSubTypeCodes[1] = "ALT";
        sgroupSubTypeCodes[2] = "RAN";
        sgroupSubTypeCodes[3] = "BLO";
        // Code 0 is filled in, but both writers emit a connectivity only when it is non-zero, so
        // only indices 1 and 2 are ever read.
        connectivityCodes[1] = "HH";
        connectivityCodes[2] = "HT";
        connectivityCodes[0] = "EU";
    }

    /**
     * Set by the '*' option. When true, every atom with an attachment value gets an M  APO entry;
     * otherwise shouldWriteAttachment filters them.
     */
    private boolean expandAllSgroups = false;
    /**
     * Set by the 'P' option. writeNumber then appends V3000 coordinates in the default double text
     * instead of the compact four-decimal form.
     */
    private boolean rawNumbers = false;
    /**
     * The molecule passed to the latest convert call, stored before preconversion.
     * shouldWriteAttachment looks up sgroups in it.
     */
    private Molecule currentMolecule = null;

    /**
     * Shared switch read by writeField and writeCoordinate. writeV2000Ctab sets it for each atom
     * and bond line, and it is cleared by writeDateStamp and again after the bond block, so every
     * other caller writes plain columns.
     */
    private boolean compactEncoding;
    /**
     * Scratch buffer for number formatting. Callers clear it before formatCoordinate or
     * formatCompact appends to it, because both return its whole content.
     */
    private StringBuffer numberBuffer = new StringBuffer();
    /**
     * Taken once at construction, so every record written by one exporter carries the same time
     * stamp.
     */
    private Date creationDate;
    /**
     * Factor applied to every written coordinate. The 'b' option fixes it. Otherwise writeMolfile
     * recomputes it for each table, which is why the V3000 reaction path resets it to 1.0.
     */
    private double coordScale;
    private boolean scaleSpecified;
    /**
     * versionSpecified records that an explicit V2 or V3 was given and v3Format records which one.
     * useV3Molfile holds the version convert actually chose, and getMolfileVersion reports it.
     */
    private boolean versionSpecified;
    private boolean v3Format;
    private boolean useV3Molfile;
    /**
     * Index inside the stringbuffer where the current line started
     * in order to decide whether a line continuation has to be inserted
     */
    private int lineStart;
    /**
     * Set by V3ec or V3ea. convert then runs EnhStereoConverter on the preconverted molecule, with
     * enhancedStereoAbsolute true for the trailing 'a'.
     */
    private boolean enhancedStereoConversion = false;
    private boolean enhancedStereoAbsolute = false;

    public MolExport() {
        super();
        this.creationDate = new Date();
        this.creationDate.setTime(System.currentTimeMillis());
    }

    /**
     * Resets the option state to its defaults before super.open, so any option set while
     * super.open runs is kept rather than overwritten. For rdf and csrdf the buffer is cleared and
     * the file header is returned as the first piece of output; every other format returns null.
     */
    public Object open(String propBlock) throws IllegalArgumentException {
        coordScale = 1;
        scaleSpecified = false;
        versionSpecified = false;
        v3Format = false;
        expandAllSgroups = false;
        rawNumbers = false;
        enhancedStereoConversion = false;
     
        super.open(propBlock);
        String format = getFormat();
     
        if (format != null && (format.equals("rdf") || format.equals("csrdf"))) {
            StringBuffer buf = stringBuffer;
            buf.setLength(0);
            // RDF header with date stamp
            buf.append("$RDFILE 1\n");
            buf.append("$DATM    ");
            // Date gives the month zero-based and the year minus 1900, hence the +1 and the modulo
            // 100 for two digits. Each field is zero-padded to two columns, giving MM/DD/YY HH:MM.
            appendRight(creationDate.getMonth() + 1, 2, '0');
            buf.append('/');
            appendRight(creationDate.getDate(), 2, '0');   
            buf.append('/');
            appendRight(creationDate.getYear() % 100, 2, '0');
            buf.append(' ');
            appendRight(creationDate.getHours(), 2, '0');
            buf.append(':');
            appendRight(creationDate.getMinutes(), 2, '0');
            buf.append('\n');
            return buf.toString();
        }
        return null;
    }
    
    /**
     * Consumes one option starting at pos and returns the index just after it; returning pos
     * unchanged means the letter was not recognised. The superclass gets the first chance, and any
     * position it advances to is returned directly.
     */
    protected int parseOption(String args, int pos) 
        throws IllegalArgumentException {
        
        int pos2 = super.parseOption(args, pos);

        if (pos2 != pos) return pos2;
    
        char ch = args.charAt(pos);

        // 'b' reads the digits and dots that follow as a target bond length. For example, "b2.0"
        // gives coordScale = 2.0 / 1.54, about 1.2987, so a bond 1.54 long is written 2.0 long.
        // "b0" sets the scale to 1.0.
        if (ch == 'b') {
            // bond length scale
            pos2 = pos + 1;
            while (pos2 < args.length()) {
                ch = args.charAt(pos2);
                if ((ch < '0' || ch > '9') && (ch != '.')) break;
                pos2++;
            }
            String snum = args.substring(pos + 1, pos2);
            try {
                double d = Double.valueOf(snum).doubleValue();
                // a bond of length 1.54 is scaled to length d
                this.coordScale = (d == 0.0 ? 1.0 : d / 1.54);
                this.scaleSpecified = true;
            }
            catch (NumberFormatException ex) {
                // invalid number: the previous scale is kept
            }
            // Returns past the digits even when parsing failed, so a malformed number is skipped
            // rather than read again as other options.
            return pos2;
        }
        else if (ch == 'V') {
            // A version digit must follow. "V" at the end of the string throws, and only '2' or
            // '3' is accepted.
            if (pos >= args.length() - 1) {
                throw new IllegalArgumentException
                    ("export option v requires an argument");
            }
            ch = args.charAt(pos + 1);
            if (ch != '2' && ch != '3') {
                throw new IllegalArgumentException
                    ("illegal connection table version specified \"V" 
                     + ch  + "\" specified," 
                     + " must be V2 or V3");
            }
            else {
                this.versionSpecified = true;
                this.v3Format = (ch == '3');
                pos2 = pos + 2;
                // After V3, an optional 'e' must be followed by 'a' or 'c', so "V3ec" consumes
                // four characters and "V3e" alone throws. The 'e' is looked for only after V3;
                // after V2 it is left for the next call.
                if (v3Format && pos2 < args.length() && 
                    (args.charAt(pos2) == 'e')) {
                    if (pos2 >= args.length() - 1) {
                        throw new IllegalArgumentException
                            ("export option V3e requires an argument");
                    }
                    ch = args.charAt(pos2 + 1);
                    if (ch != 'a' && ch != 'c') {
                        throw new IllegalArgumentException
                            ("Illegal enhanced stereo conversion specified:"
                             + ch + ", must be V3ec or V3ea.");
                    }
                    this.enhancedStereoConversion = true;
                    this.enhancedStereoAbsolute = (ch == 'a');
                    pos2 += 2;
                }
            }
        }
        else if (ch == 'P') {
            // 'P' and '*' are single-character flags that take no argument.
            this.rawNumbers = true;
            return pos + 1;
        }
        else if (ch == '*') {
            this.expandAllSgroups = true;
            return pos + 1;
        }

        // For a V option this is pos + 2 or pos + 4. For an unrecognised letter it is still pos,
        // as returned by the superclass.
        return pos2;
    }

    /**
     * Produces one record for mol. After preconversion and optional enhanced-stereo conversion it
     * decides the table version and whether an R-group wrapper is needed. For RDF it also decides
     * whether a registry-number reference replaces the table. It then writes the table and, for
     * sdf, cssdf, rdf and csrdf, the property data. The buffer is cleared first, so the return
     * value holds only this record.
     */
    public Object convert(Molecule mol) throws MolExportException {
       // Stored before preconvert replaces the local mol, so shouldWriteAttachment sees the
       // caller's molecule.
       this.currentMolecule = mol;
        stringBuffer.setLength(0);

        RgMolecule rgr = null;
        RxnMolecule rxn = null;
        String format = getFormat();
        if (format == null)
            format = "mol";

        getOptions();
        mol = preconvert(mol, true, 1, true);
        if (this.enhancedStereoConversion) {
            EnhStereoConverter.convert(mol, this.enhancedStereoAbsolute);
        }
        // An explicit V3 always wins. With no version option, a molecule for which
        // requiresV3Format is true switches to V3000. With an explicit V2, only exceeding the 999
        // atom or bond limit is an error; stereo groups or reaction R-groups alone are then still
        // written as V2000. For example, 1200 atoms give V3000 with no option and throw with V2.
        this.useV3Molfile = this.v3Format;
        if (requiresV3Format(mol)) {
            if (!v3Format){
                if (versionSpecified) {
                    if (exceedsV2Limits(mol)) {
                        throw new MolExportException("molecule cannot be"
                                                     + " represented in V2 format");
                    }
                }
                else {
                    useV3Molfile = true;
                }
            }
        }

        // An RgMolecule keeps its wrapper only when the format asks for an RGfile or it actually
        // has R-groups; otherwise rgr is nulled and the molecule is written plainly. A reaction
        // root with R-groups forces V3000 unless a version was given, because only the V3000
        // writer nests R-groups inside a reaction.
        boolean rgFormat = format.equals("rgf") || format.equals("csrgf");
        if (mol instanceof RxnMolecule){
            rxn = (RxnMolecule)mol;
        }
        else if (mol instanceof RgMolecule) {
            rgr = (RgMolecule)mol;
            Molecule root = rgr.getRoot();
            if (root instanceof RxnMolecule)
                rxn = (RxnMolecule)root;
            rgFormat |= (rgr.getRgroupCount() != 0);
            if (rgFormat) {
                if (rxn != null && !versionSpecified) {
                    useV3Molfile = true;
                }
            }
            else {
                rgr = null;
            }
        }
        else if (rgFormat) {
            // we add an empty RGfile wrapper to the molecule
            // so that the same code can be used (as in r-groups)
            rgr = new RgMolecule();
            mol.clonelesscopy(rgr);
        }

        // In RDF a registry number can replace the table. If any property value is the molecule
        // itself or its root, the record becomes a reference line such as "$MIREG 123" for a
        // $REGNO of "MI123", with the two-letter prefix choosing the header. An unknown prefix
        // falls back to writing the table.
        boolean isRdf = format.equals("rdf") || format.equals("csrdf");
        boolean writeCtab = true;
        if (isRdf) {
            StringBuffer buf = stringBuffer;
            String regno = mol.getProperty("$REGNO");
            if (regno != null) {

                Molecule root = null;
                if (mol instanceof RgMolecule) {
                    root = ((RgMolecule)mol).getRoot();
                }

                for (int i = 0; i < mol.getPropertyCount(); i++) {
                    Object valo = 
                        mol.getPropertyObject(mol.getPropertyKey(i));
                    if (valo == mol || valo == root) {
                        writeCtab = false;
                        break;
                    }
                }

                if (!writeCtab) {
                    if (regno.startsWith("MI")) {
                        buf.append("$MIREG ");
                        writeCtab = false;
                    }
                    else if (regno.startsWith("ME")) {
                        buf.append("$MEREG ");
                        writeCtab = false;
                    }
                    else if (regno.startsWith("RI")) {
                        buf.append("$RIREG ");
                        writeCtab = false;
                    }
                    else if (regno.startsWith("RE")) {
                        buf.append("$REREG ");
                        writeCtab = false;
                    }
                    else {
                        writeCtab = true;
                    }
                }
                if (!writeCtab) {
                    // substring(2) drops the two-letter prefix that already chose the header.
                    buf.append(regno.substring(2));    
                    buf.append('\n');
                }
            }

        
            if (writeCtab) {
                // write $RFMT or $MFMT headers
                stringBuffer.append(rxn == null ? "$MFMT\n" : "$RFMT\n");
            }         
        }
        
        if (writeCtab) {
            if (rxn != null) {
                // V3 writes R-groups inside the reaction block, while V2 with R-groups wraps the
                // reaction in an RGfile. A plain reaction has no wrapper and stays an RXN.
                if (getMolfileVersion() == 3) {
                    // V3000 is unscaled unless b was given; an earlier V2000 record may have
                    // left the 2D default in coordScale.
                    if (!scaleSpecified) coordScale = 1.0;
                    writeRxnV3000(rxn, coordScale, rgr);           
                }
                else if (rgFormat && rgr != null) {
                    writeRgfMol(rgr, format);                    
                }           
                else { 
                    writeRxnV2000(rxn, format);
                }            
            }
            else {
                // V2000 R-group structures go into an RGfile. In V3000, writeMolfile adds the
                // RGROUP blocks itself when mol is an RgMolecule.
                if (rgr != null && getMolfileVersion() < 3) {
                    writeRgfMol(rgr, format);
                }
                else {
                    writeMoleculeHeader(mol);
                    writeMolfile(mol, format);
                }
            }
        }

        // Property data follows the table, and writeProperties also ends SD records with $$$$.
        if (isRdf || format.equals("sdf") || format.equals("cssdf")) {
            writeProperties(mol);
        }

        return stringBuffer.toString();
    }

    /**
     * Every writer branches on this value. It reflects the choice made in convert, so it is
     * meaningful only after convert has set useV3Molfile.
     */
    protected int getMolfileVersion() {
        return useV3Molfile ? 3 : 2;
    }

    /**
     * True when the V2000 counts would overflow, when any atom of the graph union belongs to a
     * stereo group, or when an RgMolecule with a reaction root has R-groups. writeProperties also
     * uses it to choose the version of molecule-valued properties.
     */
    private static boolean requiresV3Format(Molecule molecule) {       
        if (exceedsV2Limits(molecule)) {
            return true;
        }

        // any atom in a stereo group requires V3000
        boolean v3Required = false;
        MoleculeGraph molgraph = molecule.getGraphUnion();
        for (int j = 0; j < molgraph.getAtomCount(); j++) {
            if (molgraph.getAtom(j).getStereoGroupType() != 0) {
                v3Required = true;
                break;
            }
        }
        if (v3Required) {
            return true;
        }

        if (molecule instanceof RgMolecule) {
            RgMolecule rgr = (RgMolecule)molecule;
            if (rgr.getRoot() instanceof RxnMolecule) {
                // R-groups of a reaction need V3000
                return (rgr.getRgroupCount() != 0);
            }
        }

        return false;
    }

    /**
     * 999 is the largest count that the three-column V2000 count fields can hold.
     */
    private static boolean exceedsV2Limits(Molecule molecule) {
        return 
            molecule.getAtomCount() > 999
            || 
            molecule.getBondCount() > 999;
    }


    /**
     * Writes the three header lines. The first is the name. The second is a program line with the
     * date stamp, the dimension such as "2D" and an optional energy. The third is the comment.
     * Callers follow this with writeMolfile.
     */
    private void writeMoleculeHeader(Molecule molecule) {
        StringBuffer buf = stringBuffer;

        // name line
        String name = molecule.getName();
        buf.append(name);

        int dim = molecule.getDim();
        buf.append("\n  Marvin  ");
        writeDateStamp(100, 2);
        // The dimension is appended as a single digit, so 2 gives "2D" and 3 gives "3D".
        buf.append((char)('0'+dim));
        buf.append("D");
        buf.append("          ");
        // optional energy field
        writeEnergy(molecule);
        buf.append('\n');

        // comment line
        writeComment(molecule.getComment());
    }

    /**
     * Writes the energy property from its Double.toString text. The integer part is right-aligned
     * in six columns and followed by exactly five decimals, truncated rather than rounded. For
     * example, 12.5 gives "    12.50000" and 1.234567 gives "     1.23456". An absent property, or
     * an integer part of a million or more, leaves the field empty.
     */
    private void writeEnergy(Molecule molecule) {
        StringBuffer buf = stringBuffer;
        Double enrg = (Double) 
            molecule.getPropertyObject("conformerinfoenergy");

        if (enrg != null) {
            String en = enrg.toString();
            int pointpos = en.indexOf('.');
            String intPart = en.substring(0, pointpos);
            if (Integer.parseInt(intPart)<1000000) {
                for (int i=0; i < 6-intPart.length();i++) buf.append(' ');
                buf.append(intPart);
                buf.append('.');
                // at most 5 decimals, padded with zeros
                int fracLen = en.length() - pointpos - 1;
                int end;
                int padd;
                if (fracLen >= 5) {
                    end = pointpos + 6;
                    padd = 0;
                } else {
                    end = en.length();
                    padd = 5 - fracLen;
                }
                buf.append(en.substring(pointpos + 1, end));

                for (int i=0; i < padd;i++) buf.append('0');
            }
        }

    }


    /**
     * Appends MMDDYYHHmm with each field zero-padded. yearModulo and yearColumns select a
     * two-digit (100, 2) or four-digit (10000, 4) year, and 1900 is added because getYear returns
     * the year minus 1900. It also clears compactEncoding, so later writeField calls in the header
     * write plain columns.
     */
    private void writeDateStamp(int yearModulo, int yearColumns) {
        compactEncoding = false;
        appendRight(creationDate.getMonth() + 1, 2, '0');
        appendRight(creationDate.getDate(), 2, '0');   
        appendRight((creationDate.getYear() + 1900) % yearModulo, yearColumns, '0');
        appendRight(creationDate.getHours(), 2, '0');
        appendRight(creationDate.getMinutes(), 2, '0');     
    }

    /**
     * Writes the counts line and connection table for one molecule, followed by M  END. Compact
     * encoding is allowed only for the cs-prefixed formats. Without a 'b' option the scale is
     * reset for each table: 2D coordinates in V2000 use the fixed factor, and everything else is
     * written unscaled.
     */
    private void writeMolfile(Molecule molecule, String format) 
        throws MolExportException {

        boolean compactAllowed = 
            format.equals("csmol")
            || format.equals("cssdf")
            || format.equals("csrdf")
            || format.equals("csrgf")
            || format.equals("csrxn");

        int na = molecule.getAtomCount();
        int nb = molecule.getBondCount();

        if (!scaleSpecified) {
            // default scale: only 2D coordinates of V2000 files are scaled
            if (getMolfileVersion() < 3 
                && molecule.getDim() == 2) {
                this.coordScale = 0.5357142857142857; 
            }
            else { 
                this.coordScale = 1.0;
            }
        }

        if (getMolfileVersion() == 3) {
            // V3000 keeps a V2000-shaped counts line with zero counts and the V3000 marker; the
            // real counts go in the M  V30 COUNTS line.
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");
            writeV3000Ctab(molecule, na, nb, coordScale);
            // R-group definitions are written inside the V3000 table block, before M  END.
            if (molecule instanceof RgMolecule) {
                writeV3Rgroups((RgMolecule)molecule, coordScale);
            }    
        }
        else {
            writeV2000Ctab(molecule, na, nb, coordScale, compactAllowed);    
        }
        appendMEnd(molecule);
    }

    //
    // V2000 molfile
    //

    private void writeV2000Ctab(Molecule molecule, 
                                int na, 
                                int nb, 
                                double scale,
                                boolean compactAllowed) 
    {
        // Makes two passes over the atoms. The first counts each kind of property so the index
        // arrays can be sized exactly. The second writes the atom lines and fills those arrays in
        // atom order. Both passes must test the same conditions, or a fill would overrun its array
        // or leave zeros behind. The property blocks after the bond block then write those indices
        // as M  lines.
        StringBuffer buf = stringBuffer;

        // count atom-list atoms, atoms with non-zero charge,
        // radical, isotope, query properties
        int nlists = 0;
        int nchg = 0;
        int nrad = 0;
        int nisotope = 0;
        int nquery = 0;
        int nrgroups = 0;
        int ns = 0;
        int nattach = 0;
        int nlinknodes = 0;
        int nrb = 0;
        int nu = 0;

        for (int i = 0; i < na; i++) {
            MolAtom a = molecule.getAtom(i);

            int atno = a.getAtno();
            // Masking with 0x7f counts both 110 list atoms and 238 atoms, which carry the 0x80 bit
            // and are written as negated lists.
            if ((atno & 0x7f) == 110) nlists++;

            int chg = a.getCharge();
            if (chg != 0) nchg++;

            int rad = a.getRadical();
            if (rad != 0) nrad++;

            int massno = a.getMassno();
            if (massno != 0) nisotope++;

            if (isQueryAtom(a)) nquery++;

            if (atno == 115) nrgroups++;

            
            // Attachment atoms are counted only when shouldWriteAttachment agrees, matching the
            // filter used in the fill pass.
            if (a.getAttach() != 0 && shouldWriteAttachment(a)) {
                nattach++;
            }

            if (isLinkNodeAtom(a, molecule)) {
                nlinknodes++;
            }

            // A query property value of -1 is treated as absent, so only atoms that carry s, rb or
            // u get SUB, RBC or UNS entries.
            if (a.getQPropAsInt("s") != -1) ns++;
            if (a.getQPropAsInt("rb") != -1) nrb++;
            if (a.getQPropAsInt("u") != -1) nu++;
        }

        int nalts = 0;

        for (int i = 0; i < nb; i++) {
            MolBond b = molecule.getBond(i);
            int f = b.getFlags();

            // Bonds with the 0x80 flag are listed later in the M  MRV CTU line.
            if ((f & 0x80) != 0) nalts++;
        }

        int[] chgs = new int[nchg];
        int[] rads = new int[nrad];
        int[] iso = new int[nisotope];
        int[] rgroups = new int[nrgroups];
        int[] rgids = new int[nrgroups];
        int[] substs = new int[ns];
        int[] rbs = new int[nrb];
        int[] u = new int[nu];

        // These arrays are null when their count is zero. The fill pass indexes them only under
        // the same condition that counted them.
        int[] linknodes = (nlinknodes != 0 
                           ? new int[nlinknodes] : null);

        // "query" atoms: atoms with query-type SMARTS properties, except
        // for the "v" property
        int[] queries = (nquery != 0 ? new int[nquery] : null);

        // bonds with the 0x80 flag set
        int[] alts = (nalts != 0 ? new int[nalts] : null);

        int[] attach = (nattach != 0 ? new int[nattach] : null);

        int m = 0;
        int radCount = 0;
        int isoCount = 0;
        int rgroupIdx = 0;
        int attachCount = 0;
        int linknodeCount = 0;
        int queryCount = 0;
        int substIdx = 0;
        int rbIdx = 0;
        int uIdx = 0;
        
        int maxrgroup = 0;

        String label;

        // The counts line holds the atom, bond and atom-list counts, a zero field, the chiral flag
        // from isAbsStereo and the V2000 marker.
        writeField(na, 3);
        writeField(nb, 3);
        writeField(nlists, 3);

        buf.append("  0");
        buf.append("  ");
        buf.append(molecule.isAbsStereo() ? '1' : '0');
        buf.append("  0            999 V2000\n");

        for (int a = 0; a < na; a++) {
            MolAtom atom = molecule.getAtom(a);
            int chg = atom.getCharge();
            int valprop = atom.getValenceProp();
            int am = atom.getAtomMap();
            boolean hcountImportant = MolExportModule.isImplicitHcountImportant(atom);
            int rstereo = atom.getReactionStereo();
            int atno = atom.getAtno();

            // An atom line is compact only if the format allows it and the atom has nothing the
            // short form cannot carry. That rules out a valence, an important implicit H count, a
            // stereo care box, an atom map, reaction stereo, and pseudo atoms (117).
            compactEncoding =
                compactAllowed 
                && valprop == -1 
                && !hcountImportant 
                && !atom.getStereoCare() 
                && am == 0 
                && rstereo == 0 
                && atno != 117;

            double z = atom.getZ();

            // m serves as the fill index for chgs here, and later for alts in the bond loop.
            if (chg != 0) chgs[m++] = a;
            if (atom.getRadical() != 0) rads[radCount++] = a;
            if (atom.getMassno() != 0) iso[isoCount++] = a;
            if (isQueryAtom(atom)) queries[queryCount++] = a;
            if (atno == 115) {
                rgroups[rgroupIdx] = a;
                int r = atom.getRgroup();
                if (r > maxrgroup) {
                    maxrgroup = r;
                }
                rgids[rgroupIdx++] = r;
            }
            if (atom.getAttach() != 0 && shouldWriteAttachment(atom)) {
                attach[attachCount++] = a;
            }
            if (isLinkNodeAtom(atom, molecule)) {
                linknodes[linknodeCount++] = a;
            }
            if (atom.getQPropAsInt("s") != -1) {
                substs[substIdx++] = a;
            }
            if (atom.getQPropAsInt("rb") != -1) {
                rbs[rbIdx++] = a;
            }
            if (atom.getQPropAsInt("u") != -1) {
                u[uIdx++] = a;
            }

            writeCoordinate(scale * atom.getX());
            writeCoordinate(scale * atom.getY());
            // A compact atom line holds x and y as four characters each, z only when its scaled
            // value lies outside ±0.00005, and the atomic number in two characters (12 bits). A
            // flat atom therefore takes ten characters.
            if (compactEncoding) {
                z *= scale;
                if (z < -0.00005 || z > 0.00005) {
                    writeCoordinate(z);
                }
                writeField(atno, 2);
                buf.append('\n');
            }
            else {
                writeCoordinate(scale * z);
                buf.append(' ');
                // A plain atom line holds the label left-aligned in three columns, the charge code
                // and the parity (0 none, 1 odd, 2 even, 3 other). Next comes the H query as value
                // + 1, so unset gives 0, an H query of 0 gives 1 and 9 or more gives 0. Then come
                // stereo care, the valence (0 becomes 15, unset becomes 0), the atom map and the
                // reaction stereo.
                appendLeft(atomLabel(atom), 3);
                buf.append(" 0");
                writeField(chargeCode(chg), 3);
                buf.append("  ");
                int lp = molecule.getLocalParity(a);
                buf.append(lp == 0 ? 0 : (lp == PARITY_ODD ? 1 : (lp == PARITY_EVEN ? 2 : 3)));
                int h = atom.getQPropAsInt("H");
                buf.append("  ");
                buf.append(h < 9 ? h + 1 : 0);
                buf.append("  ");
                buf.append(atom.getStereoCare() ? '1' : '0');
                writeField(valprop == 0 ? 15 : (valprop > 0 ? valprop : 0), 3);
                buf.append("  0  0  0");
                writeField(am, 3);
                writeField(rstereo, 3);
                buf.append("  0\n");
            }
        }

        m = 0;
        for (int b = 0; b < nb; b++) {
            MolBond bond = molecule.getBond(b);
            int f = bond.getFlags();
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            // indexOf gives zero-based positions, while the file numbers atoms from 1.
            int aa1 = molecule.indexOf(a1);
            int aa2 = molecule.indexOf(a2);
            // Flag bits read here: 0-2 give the bond type, 0x18 the wedge, 0x60 a double-bond
            // marker, 0x80 the CTU list and 0x200/0x400 the topology. A double bond gets stereo 3
            // only when both 0x60 bits are set. Otherwise a wedge up maps to 1, down to 6 and
            // either to 4.
            int bondtop = (f & 0x0600);
            int type = (f & 7);
            int wedge = (f & 0x18);
            int stereo = 0;
            if (type == 2) {
                if ((f & 0x60) == 0x60) stereo = 3;
            }
            else if (wedge == WEDGE_UP) {
                stereo = 1;
            }
            else if (wedge == WEDGE_DOWN) {
                stereo = 6;
            }
            else if (wedge == WEDGE_EITHER) {
                stereo = 4;
            }

            if ((f & 0x80) != 0) alts[m++] = b;

            // A bond with a topology constraint always uses the plain line, because the compact
            // form has no topology field.
            compactEncoding = (bondtop == 0 ? compactAllowed : false); 
            int lenWidth = (compactEncoding ? 2 : 3);
            writeField(aa1 + 1, lenWidth);
            writeField(aa2 + 1, lenWidth);

            if (compactEncoding) {
                // A compact bond uses two characters per atom index, so indices go up to 4095, and
                // one character packing the type and stereo. The largest value, stereo 6 with type
                // 7, is 55 and still fits in six bits.
                writeField(type | (stereo << 3), 1);
                buf.append('\n');
            }
            else {
                buf.append("  ");
                // Type 0 is written as 8.
                buf.append(type == 0 ? '8' : (char)('0' + type));
                buf.append("  ");
                buf.append((char)('0' + stereo));
                buf.append("  0  ");
                // Topology 0x200 is written as 1 and 0x400 as 2.
                buf.append(bondtop == 0 ? '0' : (bondtop == 0x200 ? '1' : '2'));
                buf.append("  0\n");
            }
        }

        // All property lines below are plain text, so the shared flag must be cleared before
        // writeField is used again.
        compactEncoding = false;

        // aa lists ("L" token)
        for (int a = 0; a < na; a++) {
            MolAtom atom = molecule.getAtom(a);
            int atno = atom.getAtno();
            int[] aas = atom.getList();
            int naas = (aas != null ? aas.length : 0);
            // Old-style L lines cover list atoms only and hold at most five elements, with F for a
            // normal list and T for a negated one.
            if (naas != 0 && (atno & 0x7f) == 110) {
                if (naas > 5) naas = 5;
                writeField(a + 1, 3);
                buf.append(atno == 110 ? " F" : " T");
                writeField(naas, 5);
                for (int j = 0; j < naas; j++) {
                    writeField(aas[j], 4);
                }
                buf.append('\n');
            }
        }

        // atom aliases
        for (int a = 0; a < na; a++) {
            MolAtom atom = molecule.getAtom(a);
            String alias = atom.getAliasstr();
            if (alias == null || alias.length() == 0) continue;
            // A pseudo atom writes its alias in quotes, and only when the alias is longer than
            // three characters.
            boolean pseudo = atom.getAtno() == 117;
            if (pseudo && alias.length() <= 3) {
                // not written
                continue;
            }
            buf.append('A');
            buf.append("  ");
            writeField(a + 1, 3);
            buf.append('\n');
            if (pseudo) {
                buf.append('\'');
            }
            buf.append(alias);
            if (pseudo) {
                buf.append('\'');
            }
            buf.append('\n');
        }

        // atom labels
        for (int a = 0; a < na; a++) {
            MolAtom atom = molecule.getAtom(a);
            label = atom.getExtraLabel();
            if (label == null || label.length() == 0) {
                continue;
            }
            // V lines carry the extra label after the one-based atom index.
            buf.append('V');
            buf.append("  ");
            writeField(a + 1, 3);
            buf.append(" ");
            buf.append(label);
            buf.append('\n');
        }

        // atom lists
        int listIdx = -1;
        // Runs nlists times, each time advancing listIdx to the next list atom. It relies on
        // nlists matching the list-atom count made in the first pass.
        for (int a = 0; a < nlists; a++) {
            do {
                listIdx++;
            } while ((molecule.getAtom(listIdx).getAtno() & 0x7f)
                     != 110);
            MolAtom atom = molecule.getAtom(listIdx);
            int atno = atom.getAtno();
            // An ALS line holds the atom index, the element count, F or T for negation, and each
            // element symbol left-aligned in four columns.
            buf.append("M  ALS ");
            writeField(listIdx + 1, 3);
            int[] list = atom.getList();
            int lsize = (list != null ? list.length : 0);
            writeField(lsize, 3);
            buf.append(atno == 110 ? " F " : " T ");
            for (int j = 0; j < lsize; j++) {
                appendLeft
                    (MolAtom.symbolOf(list[j]), 4);
            }
            buf.append('\n');
        }

        // charges
        if (nchg != 0) {
            // Each property line holds at most eight atom/value pairs, and r advances inside the
            // inner loop. With 19 charged atoms the loop writes lines of 8, 8 and 3 pairs.
            for (int r = 0; r < nchg; ) {
                int nxt = nchg - r < 8 ? nchg - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  CHG");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    // These lines write the actual charge values, not the code used in the atom
                    // line.
                    writeField(chgs[r] + 1, 4);
                    writeField
                        (molecule.getAtom(chgs[r]).
                         getCharge(), 4);
                    r++;
                }
                buf.append('\n');
            }
        }
        if (radCount != 0) {
            for (int r = 0; r < radCount; ) {
                int nxt = radCount - r < 8 ? radCount - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  RAD");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(rads[r] + 1, 4);
                    // Radicals pass through radicalCode, the same mapping the V3000 RAD property
                    // uses.
                    writeField
                        (radicalCode(molecule.getAtom(rads[r]).
                                     getRadical()), 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        if (isoCount != 0) {
            for (int r = 0; r < isoCount; ) {
                int nxt = isoCount - r < 8 ? isoCount - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  ISO");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(iso[r] + 1, 4);
                    writeField(molecule.getAtom(iso[r]).
                               getMassno(), 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        // r-logic line
        writeRlogicLines(molecule);

        if (nrgroups != 0) {
            for (int r = 0; r < nrgroups; ) {
                int nxt = nrgroups - r < 8 ? nrgroups - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  RGP");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(rgroups[r] + 1, 4);
                    int rgid = rgids[r];
                    // A negative R-group id is moved past the largest positive id. With maxrgroup
                    // 3, id -1 becomes 4 and -2 becomes 5.
                    if (rgid < 0) {
                        rgid = maxrgroup - rgid;
                    }
                    writeField(rgid, 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        // All attachment points go on a single APO line, without the eight-per-line split used by
        // the other blocks.
        if (attachCount != 0) {
            buf.append("M  APO");
            writeField(attachCount, 3);
            for (int j = 0; j < attachCount; j++) {
                int ax = attach[j];

                writeField(ax + 1, 4);
                writeField(((MolAtom)molecule.getNode(ax)).getAttach(),
                           4);
            }
            buf.append('\n');
        }

        // link nodes
        if (linknodeCount != 0) {
            // LIN lines hold at most four entries because each entry has four fields: the atom
            // index, the maximum repetitions and the two outer neighbours.
            for (int r = 0; r < linknodeCount; ) {
                int nxt = linknodeCount - r < 4 ? linknodeCount - r : 4;
                if (nxt == 0) {
                    nxt = 4;
                }
                buf.append("M  LIN");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(linknodes[r] + 1, 4);
                    MolAtom atom = molecule.getAtom(linknodes[r]);
                    writeField(atom.getMaxRepetitions(), 4);
                    int ap1 = atom.getLinkNodeOuterAtom(0);
                    int ap2 = atom.getLinkNodeOuterAtom(1);
                    int i1 = -1;
                    // getLinkNodeOuterAtom gives a ligand position. It is turned into a molecule
                    // index only if it is below the atom's bond count; otherwise -1 stays and is
                    // written as 0.
                    if ((ap1 != -1) && (ap1 < atom.getBondCount())) {
                        CNode a1 = atom.getLigand(ap1);
                        i1 = molecule.indexOf(a1);
                        
                    }
                    int i2 = -1;
                    if ((ap2 != -1) && (ap2 < atom.getBondCount())) {
                        CNode a2 = atom.getLigand(ap2);
                        i2 = molecule.indexOf(a2);
                    }


                    // the smaller atom index is written first
                    if (i1 > i2) {
                        int tmp = i1;
                        i1 = i2;
                        i2 = tmp;
                    }

                    // After the swap the smaller index is written first, and a -1 becomes 0 after
                    // the +1.
                    writeField(i1 + 1, 4);
                    writeField(i2 + 1, 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        // substitution count
        if (ns != 0) {
            for (int r = 0; r < ns; ) {
                int nxt = ns - r < 8 ? ns - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  SUB");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(substs[r] + 1, 4);
                    int sub = molecule.getAtom(substs[r]).
                        getQPropAsInt("s");
                    // zero is written as -1
                    if (sub == 0) sub = -1;
                    writeField(sub, 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        if (nrb != 0) {
            for (int r = 0; r < nrb; ) {
                int nxt = nrb - r < 8 ? nrb - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  RBC");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(rbs[r] + 1, 4);
                    int rbcount = 
                        molecule.getAtom(rbs[r]).
                        getQPropAsInt("rb");
                    // zero is written as -1
                    if (rbcount == 0) rbcount = -1;
                    writeField(rbcount, 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        if (nu != 0) {
            for (int r = 0; r < nu; ) {
                int nxt = nu - r < 8 ? nu - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  UNS");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    writeField(u[r] + 1, 4);
                    writeField
                        (molecule.getAtom(u[r]).getQPropAsInt("u"),
                         4);
                    r++;
                }
                buf.append('\n');
            }
        }        

        int nstg = molecule.getSgroupCount();

        // populate Vector with child sgroup index, parent sgroup index
        Vector spl = null;

        // write SGROUP types
        if (nstg != 0) {
            // Besides writing the STY lines, this loop collects child/parent index pairs in spl as
            // a flat list, child first, for the SPL block that follows.
            for (int r = 0; r < nstg; ) {
                int nxt = nstg - r < 8 ? nstg - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  STY");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    Sgroup sgroup = molecule.getSgroup(r);

                    writeField(r + 1, 4);
                    buf.append(' ');
                    int styType = sgroup.getType();
                    // sgroupTypeCodes is indexed directly by type, so a type must lie in 0-12.
                    buf.append(sgroupTypeCodes[styType]);

                    Sgroup p = sgroup.getParentSgroup();
                    if (p != null) {
                        if (spl == null) spl = new Vector();
                        spl.addElement(new Integer(r));
                        spl.addElement(new Integer(molecule.indexOf(p)));
                    }

                    r++;
                }
                buf.append('\n');
            }
        }
        
        if (spl != null) {
            // nr is the number of pairs. Element 2r is the child and element 2r + 1 is the parent.
            for (int r = 0, nr = spl.size() / 2; r < nr; ) {
                int nxt = nr - r < 8 ? nr - r : 8;
                if (nxt == 0) {
                    nxt = 8;
                }
                buf.append("M  SPL");
                writeField(nxt, 3);
                for (int j = 0; j < nxt; j++) {
                    int childIdx = ((Integer)spl.elementAt(2 * r)).intValue();
                    int parentIdx = ((Integer)spl.elementAt(2 * r + 1))
                        .intValue();
                    writeField(childIdx + 1, 4);
                    writeField(parentIdx + 1, 4);
                    r++;
                }
                buf.append('\n');
            }
        }

        // write sgroup inner attributes
        for (int i = 1; i <= molecule.getSgroupCount(); i++) {
            // Every per-sgroup line uses the one-based sgroup number i.
            Sgroup sgroup = molecule.getSgroup(i - 1);

            int styType = sgroup.getType();
        
            // write sgroup subtype
            int subtyp = sgroup.getSubType();
            if (subtyp != 0) {
                buf.append("M  SST  1");
                writeField(i, 4);
                buf.append(' ');
                buf.append(sgroupSubTypeCodes[subtyp]);
                buf.append('\n');
            }

            // write connectivity
            int connType = sgroup.getConnectivity();
            if (connType != 0) {
                buf.append("M  SCN  1");
                writeField(i, 4);
                buf.append(' ');
                buf.append(connectivityCodes[connType]);
                buf.append(" \n");
            }

            // write atom list; maximum 15 atom identifiers per line
            int sgatno = sgroup.getAtomCount();
            for (int sgat = 0; sgat < sgatno; ) {
                int ndx;
                // Each SAL line holds up to 15 atoms. Because the comparison is strict, exactly 15
                // atoms fit on one line, while 20 atoms give lines of 15 and 5.
                if (sgat < sgatno - 15) {
                    ndx = 15;
                }
                else {
                    ndx = sgatno - sgat;
                }
                buf.append("M  SAL");
                writeField(i, 4);
                writeField(ndx, 3);
                int end = sgat + ndx;
                for (int l = sgat; l < end; l++) {
                    writeField(molecule.indexOf(sgroup.getAtom(l)) + 1,
                               4);
                }
                buf.append('\n');
                sgat += ndx;
            }

            // write MULT SPA lines
            if (sgroup instanceof MultipleSgroup) {
                MultipleSgroup msgroup = (MultipleSgroup)sgroup;
                sgatno = msgroup.getRepeatingUnitAtomCount();
                for (int sgat = 0; sgat < sgatno; ) {
                    int ndx;
                    if (sgat < sgatno - 15) {
                        ndx = 15;
                    }
                    else {
                        ndx = sgatno - sgat;
                    }
                    buf.append("M  SPA");
                    writeField(i, 4);
                    writeField(ndx, 3);
                    int end = sgat + ndx;
                    for (int l = sgat; l < end; l++) {
                        writeField(molecule.indexOf
                                   (msgroup.getRepeatingUnitAtom(l)) + 1, 4);
                    }
                    buf.append('\n');
                    sgat += ndx;
                }
            }

            // write display information in SDI lines
            if (styType != 0 && styType != 10) {
                // Every sgroup type except SUP (0) and DAT (10) gets two SDI bracket lines.
                double[][] brackets = computeSgroupBrackets(sgroup);
                for (int h = 0; h < 2; h++) {
                    buf.append("M  SDI");
                    writeField(i, 4);
                    writeField(4, 3);
                    // Each bracket contributes two x,y points; the z values at positions 2 and 5
                    // are skipped. The left bracket, brackets[1], is written first. Bracket
                    // coordinates are unscaled, so the scale is applied here.
                    for (int j = 0; j < 6; j++) {
                        if (j % 3 == 2) {
                            continue;
                        }
                        writeCoordinate(scale * brackets[1 - h][j]);
                    }
                    buf.append('\n');
                }
            }

            // write bond index list; maximum 15 indices per line
            // applicable for SUP and MUL sgroups only
            // generate this list from atom list
            if (styType == 0 || styType == 1) {
                // Crossing bonds are recomputed from the atom set on each call; only SUP and MUL
                // write them.
                MolBond[] bonds = sgroup.findCrossingBonds();
                for (int j = 0, nbonds = bonds.length; j < nbonds; ) {
                    int ndx;
                    if (j < nbonds - 15) {
                        ndx = 15;
                    }
                    else {
                        ndx = nbonds - j;
                    }
                    buf.append("M  SBL");
                    writeField(i, 4);
                    writeField(ndx, 3);
                    int end = j + ndx;
                    for (int l = j; l < end; l++) {
                        writeField(molecule.indexOf(bonds[l]) + 1, 4);
                    }
                    buf.append('\n');
                    j += ndx;
                }
            }

            if (styType == 0) {
                String subscr = sgroup.getSubscript();
                // A superatom writes an SMT line only when its subscript is non-empty, while a
                // multiple group always writes its multiplier.
                if (subscr.length() != 0) {
                    buf.append("M  SMT");
                    writeField(i, 4);
                    buf.append(' ');
                    buf.append(subscr);
                    buf.append('\n');
                }
            }

            if (styType == 1) {
                buf.append("M  SMT");
                writeField(i, 4);
                buf.append(' ');
                buf.append(((MultipleSgroup)sgroup).getMultiplier());
                buf.append('\n');
            }

            // write data fields of data sgroups
            if (styType == 10) {
                writeV2DataSgroup(sgroup, i);
            }
            
            if (sgroup.getXState() == 1 && sgroup instanceof Expandable) {
                Expandable es = (Expandable)sgroup;
                if (es.isExpanded()) {
                    // only S-Groups which are expandable and have the 
                    // internal flag set to expanded are written with this
                    // property
                    buf.append("M  SDS EXP  1");
                    writeField(i, 4);
                    buf.append('\n');    
                }                
            }
        }


        // Each query atom gets one SMA line containing its query symbol.
        for (int i = 0; i < queryCount; i++) {
            // MRV SMA
            buf.append("M  MRV SMA");
            int queryAtomIdx = queries[i];
            writeField(queryAtomIdx + 1, 4);
            buf.append(' ');
            buf.append
                (molecule.getAtom(queryAtomIdx).
                 getAtomSymbol(33, -1, null, null));
            buf.append('\n');
        }
        // m still holds the number of 0x80 bonds counted in the bond loop.
        if (m != 0) {
            // MRV CTU
            buf.append("M  MRV CTU");
            writeField(m, 3);
            for (int i = 0; i < m; i++) {
                writeField(alts[i] + 1, 4);
            }
            buf.append('\n');
        }
    }

    /**
     * Writes an SDT line with the field name in 30 columns, the type F, N, T or blanks, the units
     * in 20 columns, the query code in 2, and then the operator. An SDD line with the display
     * string and the data lines follow. The cast relies on the caller calling this only for type
     * 10.
     */
    private void writeV2DataSgroup(Sgroup sgroup, int idx) {
        DataSgroup dataSgroup = (DataSgroup)sgroup;
        StringBuffer buf = this.stringBuffer;
        
        buf.append("M  SDT");
        writeField(idx, 4);
        buf.append(' ');
        appendLeft(dataSgroup.getFieldName(), 30);
        String fieldType = "  ";
        if (dataSgroup.getFieldType() == 1) {
            fieldType = "F ";
        }
        else if (dataSgroup.getFieldType() == 2){
            fieldType = "N ";
        }
        else if (dataSgroup.getFieldType() == 3) {
            fieldType = "T ";
        }
        appendLeft(fieldType, 2);
        appendLeft(dataSgroup.getUnits(), 20);
        appendLeft(dataSgroup.getQueryCode(), 2);
        buf.append
            (dataSgroup.getQueryOp() == null ? "" : dataSgroup.getQueryOp());
        buf.append("\n");
        buf.append("M  SDD");
        writeField(idx, 4);
        buf.append(' ');
        
        String displayData = formatDataDisplay(dataSgroup);
        buf.append(displayData);
        buf.append("  \n");

        for (int i = 0; i < dataSgroup.getDataLineCount(); i++) {
            writeDataLines(dataSgroup.getDataLine(i), buf, idx);
        }        
    }

    /**
     * Splits a data line into 69-character SCD continuation lines ended by a single SED line. A
     * 150-character line gives two SCD lines of 69 and an SED line of 12; an empty line still
     * writes an empty SED.
     */
    private void writeDataLines(String dataLine, StringBuffer buf, int idx) {

        int maxLen = 69;

        while (dataLine.length() > maxLen) {
            buf.append("M  SCD");
            writeField(idx, 4);
            buf.append(' ');
            buf.append(dataLine.substring(0, maxLen));
            buf.append('\n');
            dataLine = dataLine.substring(maxLen);                      
        }
        buf.append("M  SED");
        writeField(idx, 4);
        buf.append(' ');
        buf.append(dataLine);
        buf.append('\n');            
    }

    /**
     * Maps charges from +3 to -3 onto atom-block codes 1 to 7, with 0 for neutral: +1 gives 3, -1
     * gives 5 and -3 gives 7. Charges beyond ±3 give 0 here and are carried only by the M  CHG
     * lines.
     */
    private int chargeCode(int chg) {
        if (chg == 0) return 0;
        if (chg < -3 || chg > 3)
            return 0;
        return 4 - chg;
    }

    //
    // V3000 molfile
    //

    private void writeV3000Ctab(Molecule molecule, 
                                int na, 
                                int nb, 
                                double scale) 
    {    
        // overflow is one scratch buffer handed to every property helper. Each helper rebuilds it
        // before use, so it carries nothing from one property to the next.
        StringBuffer buf = stringBuffer;
        StringBuffer overflow = new StringBuffer();

        buf.append("M  V30 BEGIN CTAB\n");
        // The COUNTS line holds the atom, bond and sgroup counts, a zero and the chiral flag.
        buf.append("M  V30 COUNTS ");
        buf.append(na);
        buf.append(' ');
        buf.append(nb);
        buf.append(' ');
        buf.append(molecule.getSgroupCount());
        buf.append(" 0 ");
        buf.append(molecule.isAbsStereo() ? '1' : '0');
        buf.append('\n');
        buf.append("M  V30 BEGIN ATOM\n");
        Vector linknodes = null;
        for (int a = 0; a < na; a++) {
            MolAtom atom = molecule.getAtom(a);
            int chg = atom.getCharge();
            int am = atom.getAtomMap();

            int atno = atom.getAtno();

            // lineStart marks where this record begins, so the property helpers can tell when the
            // line would pass the wrap limit.
            lineStart = buf.length();
            buf.append("M  V30 ");
            buf.append(a + 1);
            buf.append(' ');

            // A list atom writes its elements in brackets. The negated form (238) is quoted as
            // "NOT [...]" because it contains a space.
            if (atno == 110 || atno == 238) {
                buf.append
                    ((atno == 238) ? "\"NOT [" : "[");
                int[] aas = atom.getList();
                for (int k = 0; k < aas.length; k++) {
                    if (k > 0) buf.append(',');
                    buf.append(MolAtom.symbolOf(aas[k]));
                }
                buf.append
                    ((atno == 238) ? "]\"" : "]");
            }
            else {
                buf.append(atom.getSymbol());
            }

            buf.append(' ');

            // V3000 coordinates go through writeNumber, which gives four decimals with trailing
            // zeros dropped, or the raw double when 'P' was given.
            writeNumber(scale * atom.getX());
            buf.append(' ');
            writeNumber(scale * atom.getY());
            buf.append(' ');
            writeNumber(scale * atom.getZ());

            buf.append(' ');
            // The atom map is a positional field and is written even when it is zero.
            buf.append(am);

            if (chg != 0) {
                appendIntProperty("CHG", chg, overflow);
            }

            int rad = atom.getRadical();
            if (rad != 0) {
                appendIntProperty("RAD", radicalCode(rad), overflow);
            }

            // Parity maps to CFG as in the V2000 atom line: odd gives 1, even 2 and any other
            // non-zero value 3.
            int lp = molecule.getLocalParity(a);        
            if (lp != 0) {
                appendIntProperty
                    ("CFG", 
                     lp == PARITY_ODD ? 1 : lp == PARITY_EVEN ? 2 : 3, 
                     overflow);
            }                
        
            int massno = atom.getMassno();
            if (massno != 0) {
                appendIntProperty("MASS", massno, overflow);
            }

            int vp = atom.getValenceProp();
            if (vp != -1) {
                // For VAL and HCOUNT a value of 0 is written as -1, and an unset value (-1) is
                // left out.
                appendIntProperty("VAL", vp == 0 ? -1 : vp, overflow);
            }

            int qph = atom.getQPropAsInt("H");
            if (qph != -1) {
                appendIntProperty("HCOUNT", qph == 0 ? -1 : qph, overflow);
            }

            if (atom.getStereoCare()) {
                appendIntProperty("STBOX", 1, overflow);
            }

            int rs = atom.getReactionStereo();
            if (rs != 0) {
                appendIntProperty("INVRET", rs, overflow);
            }

            // SUBST and RBCNT follow the same rule: 0 is written as -1 and an unset value (-1) is
            // left out.
            int subst = atom.getQPropAsInt("s");
            if (subst == 0) {
                appendIntProperty("SUBST", -1, overflow); // as specified 
            }
            else if (subst != -1) {
                appendIntProperty("SUBST", subst, overflow);
            }
        
            int u = atom.getQPropAsInt("u");
            if (u != -1) {
                appendIntProperty("UNSAT", u, overflow);
            }

            int rb = atom.getQPropAsInt("rb");
            if (rb == 0) {
                appendIntProperty("RBCNT", -1, overflow); // as specified 
            }
            else if (rb != -1) {
                appendIntProperty("RBCNT", rb, overflow);
            }

            int attach = atom.getAttach();
            if (attach != 0) {
                // Attachment value 3 is written as -1; 1 and 2 are written as they are.
                appendIntProperty("ATTCHPT", attach == 3 ? -1 : attach, 
                           overflow);
            }

            if (atom.getAtno() == 115) {
                int[] rgroups = new int[1];
                rgroups[0] = atom.getRgroup();
                appendIntArrayProperty("RGROUPS", rgroups, overflow);
            }

            // Link-node atoms are collected in atom order and written after the bond block.
            if (isLinkNodeAtom(atom, molecule)) {
                if (linknodes == null) {
                    linknodes = new Vector();
                }
                linknodes.addElement(atom);
            }

            buf.append('\n');
        }
    
        buf.append("M  V30 END ATOM\n");
        // The bond block is left out entirely when there are no bonds.
        if (nb != 0) {
            buf.append("M  V30 BEGIN BOND\n");

            for (int b = 0; b < nb; b++) {
                lineStart = buf.length();
                buf.append("M  V30 ");
                buf.append(b + 1);
                buf.append(' ');
                MolBond bond =
                    molecule.getBond(b);
                int f = bond.getFlags();
                MolAtom a1 = bond.getAtom1();
                MolAtom a2 = bond.getAtom2();
                int aa1 = molecule.indexOf(a1);
                int aa2 = molecule.indexOf(a2);
                int type = (f & 7);
                buf.append(type == 0 ? '8' : (char)('0' + type));
                buf.append(' ');
                buf.append(aa1 + 1);
                buf.append(' ');
                buf.append(aa2 + 1);

                // Wedge flags map to CFG: up gives 1, down gives 3 and any other non-zero wedge
                // gives 2.
                int stereo = (f & 0x18);
                if (stereo != 0) {
                    appendIntProperty
                        ("CFG", stereo == WEDGE_UP ? 1 : (stereo == 
                                                          WEDGE_DOWN ? 3 : 
                                                          2), overflow);
                }

                // Topology 0x200 becomes TOPO=1 and 0x400 becomes TOPO=2.
                int topo = (f & (0x0200 | 0x0400));
                if (topo != 0) {
                    appendIntProperty
                        ("TOPO", topo == 0x200 ? 1 : 2, overflow);
                }

                // 0x100 is the bond's stereo care flag.
                if ((f & 0x100) != 0) {
                    appendIntProperty("STBOX", 1, overflow);
                }

                buf.append('\n');
            }

            buf.append("M  V30 END BOND\n");
        }

        if (linknodes != null) {
            writeLinkNodes(molecule, linknodes);
        }

        // write sgroups
        writeV3Sgroups(molecule, overflow);
        // write stereo collections
        writeStereoCollections(molecule, na, overflow);

        buf.append("M  V30 END CTAB\n");    
    }

    /**
     * Writes LINKNODE min max n followed by pairs, each pair being the link atom and one outer
     * neighbour, with the smaller neighbour first. For a link atom at index 5 with neighbours at 7
     * and 4, the line ends "2 6 5 6 8".
     */
    private void writeLinkNodes(Molecule molecule, Vector linknodes) 
    {         
        StringBuffer buf = stringBuffer;
        for (int i=0; i<linknodes.size(); i++) {
            MolAtom a = (MolAtom)linknodes.elementAt(i);
            int linknodeidx = molecule.indexOf(a);
            buf.append("M  V30 LINKNODE ");
            buf.append(a.getMinRepetitions());
            buf.append(' ');
            buf.append(a.getMaxRepetitions());
            buf.append(' ');
            int ap1 = a.getLinkNodeOuterAtom(0);
            int ap2 = a.getLinkNodeOuterAtom(1);
            int i1 = -1;
            if ((ap1 != -1) && (ap1 < a.getBondCount())) {
                CNode a1 = a.getLigand(ap1);
                i1 = molecule.indexOf(a1);
                
            }
            int i2 = -1;
            if ((ap2 != -1) && (ap2 < a.getBondCount())) {
                CNode a2 = a.getLigand(ap2);
                i2 = molecule.indexOf(a2);
            }

            // Only neighbours that resolved to an index are counted, so a link atom with one
            // resolved neighbour writes a count of 1 and one pair.
            int linknodecount = ((i1 == -1) ? 0 : 1) + ((i2 == -1) ? 0 : 1);
            buf.append(linknodecount);
            // the smaller atom index is written first
            if (i1 > i2) {
                int tmp = i1;
                i1 = i2;
                i2 = tmp;
            }
            if (i1 != -1) {
                buf.append(' ');
                buf.append(linknodeidx + 1);
                buf.append(' ');
                buf.append(i1 + 1);
            }
            if (i2 != -1) {
                buf.append(' ');
                buf.append(linknodeidx + 1);
                buf.append(' ');
                buf.append(i2 + 1);
            }
            buf.append('\n');
        }
    }

    /**
     * Writes one SGROUP record per sgroup: the one-based number, the type code and a zero, then
     * the optional properties. Every property goes through the wrapping helpers, which need
     * lineStart set at the start of the record.
     */
    private void writeV3Sgroups(Molecule molecule,
                                StringBuffer overflow)
    {
        int nst = molecule.getSgroupCount();

        if (nst == 0) {
            return;
        }

        StringBuffer buf = stringBuffer;

        buf.append("M  V30 BEGIN SGROUP\n");        
        
        for (int sgidx = 1; sgidx <= nst; sgidx++) {
            Sgroup sgroup = molecule.getSgroup(sgidx - 1);
            int type = sgroup.getType();

            lineStart = buf.length();
            buf.append("M  V30 ");
            buf.append(sgidx);
            buf.append(' ');
            buf.append(sgroupTypeCodes[type]);
            buf.append(" 0");

            // list of atoms
            int[] aindices = new int[sgroup.getAtomCount()];
            for (int r = 0; r < aindices.length; r++) {
                aindices[r] = molecule.indexOf(sgroup.getAtom(r)) + 1;
            }
            appendIntArrayProperty("ATOMS", aindices, overflow);

            // list of bonds
            if (type == 0 || type == 1) {
                MolBond[] bonds = sgroup.findCrossingBonds();
                if (bonds.length != 0) {
                    int[] bindices = new int[bonds.length];
                    for (int r = 0; r < bindices.length; r++) {
                        bindices[r] = molecule.indexOf(bonds[r]) + 1; 
                    }
                    appendIntArrayProperty("XBONDS", bindices, overflow);
                }
            }

            // brackets 
            if (type != 0 && type != 10) {
                // All nine values of each bracket are written as BRKXYZ, including the zero z
                // values and the unused entries. The scale is applied in place to the new array
                // from computeSgroupBrackets. Here brackets[0], the right side, comes first, the
                // reverse of the V2000 SDI order.
                double[][] brackets = computeSgroupBrackets(sgroup);
                for (int h = 0; h < 2; h++) {
                    for (int r = 0; r < brackets[h].length; r++) {
                        brackets[h][r] *= coordScale;
                    }
                    appendDoubleArrayProperty("BRKXYZ", brackets[h], overflow);
                }
            }

            // list of atoms in repeating unit 
            if (sgroup instanceof MultipleSgroup) {
                MultipleSgroup msgroup = (MultipleSgroup)sgroup;
                int size = msgroup.getRepeatingUnitAtomCount();
                if (size != 0) {
                    int[] atoms = new int[size];
                    for (int r = 0; r < atoms.length; r++) {
                        atoms[r] = 
                            molecule.indexOf
                            (msgroup.getRepeatingUnitAtom(r)) + 1;
                    }
                    appendIntArrayProperty("PATOMS", atoms, overflow);
                }               
            }

            // subtype
            int subtype = sgroup.getSubType();
            if (subtype != 0) {
                appendProperty("SUBTYPE", sgroupSubTypeCodes[subtype], 
                               overflow);
            }
            
            // connectivity type
            int conntype = sgroup.getConnectivity();
            if (conntype != 0) {
                appendProperty("CONNECT", connectivityCodes[conntype], 
                               overflow);
            }

            // parent sgroup
            Sgroup parent = sgroup.getParentSgroup();
            if (parent != null) {
                // The parent is referred to by its one-based sgroup number.
                appendIntProperty("PARENT", molecule.indexOf(parent) + 1, 
                                  overflow);
            }

            if (type == 0) {
                String subscr = sgroup.getSubscript();
                if (subscr.length() != 0) {
                    appendProperty("LABEL", subscr, overflow);
                }
            }
            else if (type == 1) {
                int multiplier = ((MultipleSgroup)sgroup).getMultiplier();
                appendIntProperty("MULT", multiplier, overflow);
            }
            else if (type == 10) {
                writeV3DataSgroup((DataSgroup)sgroup, overflow);
            }

            if (sgroup.getXState() == 1 && sgroup instanceof Expandable) {
                if (((Expandable) sgroup).isExpanded()) {
                    // only Expandable S-Groups which have the internal flag 
                    // set to expanded are written with this property
                    appendProperty("ESTATE", "E", overflow);                    
                }
            }

            buf.append('\n');
        }
        buf.append("M  V30 END SGROUP\n");
    }

    /**
     * FIELDINFO joins the type letter and its trailing space with the units, so type N with units
     * "mg" gives "N mg". It is left out only when both are empty. Each data line becomes its own
     * FIELDDATA property, and appendProperty quotes any value that contains spaces.
     */
    private void writeV3DataSgroup(DataSgroup dataSgroup, 
                                   StringBuffer overflow) 
    {        
        appendProperty("FIELDNAME", dataSgroup.getFieldName(), overflow);
        String type = "";
        if (dataSgroup.getFieldType() == 1) {
            type = "F ";
        }
        else if (dataSgroup.getFieldType() == 2) {
            type = "N ";
        }
        else if (dataSgroup.getFieldType() == 3) {
            type = "T ";
        }       
        String units = dataSgroup.getUnits();
        if (units == null) {
            units = "";
        }
        if (type.length() + units.length() > 0) {
            appendProperty("FIELDINFO", (type + units), overflow);
        }        
        appendProperty
            ("FIELDDISP", formatDataDisplay(dataSgroup), overflow);

        if (dataSgroup.getQueryCode() != null) {
            appendProperty("QUERYTYPE", dataSgroup.getQueryCode(), overflow);
        }
        if (dataSgroup.getQueryOp() != null) {
            appendProperty("QUERYOP", dataSgroup.getQueryOp(), overflow);
        }

        for (int i = 0; i < dataSgroup.getDataLineCount(); i++) {
            appendProperty
                ("FIELDDATA", dataSgroup.getDataLine(i), overflow);
        }

    }

    /**
     * Builds the display string shared by the V2000 SDD line and the V3000 FIELDDISP property. It
     * points stringBuffer at a private buffer so that writeCoordinate, writeField and appendChars
     * write there, and the finally block restores the main buffer even if one of them throws. The
     * layout is x and y, four spaces, D or A for detached, A or R for placement, U or a blank for
     * units, three spaces, ALL or a three-column character count, the line count, four spaces, the
     * tag, two spaces and a one-column position.
     */
    private String formatDataDisplay(DataSgroup dataSgroup) {
        StringBuffer fieldDisp = new StringBuffer(80);
        StringBuffer saveBuffer = stringBuffer;
        stringBuffer = fieldDisp;
        try {
            writeCoordinate(coordScale * dataSgroup.getX());
            writeCoordinate(coordScale * dataSgroup.getY());
            appendChars(4, ' ');
            fieldDisp.append(dataSgroup.isDataDetached() ? 'D' : 'A');
            fieldDisp.append(dataSgroup.isAbsolutePlacement() ? 'A' : 'R');
            fieldDisp.append(dataSgroup.isUnitDisplayed() ? 'U' : ' ');
            appendChars(3, ' ');
            if (dataSgroup.getDisplayedChars() == 0) {
                fieldDisp.append("ALL");
            }
            else {
                writeField(dataSgroup.getDisplayedChars(), 3);
            }
            writeField(dataSgroup.getDisplayedLines(), 3);
            appendChars(4, ' ');
            fieldDisp.append(dataSgroup.getTag());
            fieldDisp.append("  ");
            writeField(dataSgroup.getPos(), 1);
        }
        finally {
            stringBuffer = saveBuffer;
        }        
        return fieldDisp.toString();
    }


    /**
     * Emits a collection only if some atom has an ABS, OR or AND stereo group. ABS atoms go into
     * one STEABS record. OR and AND atoms are first counted per group number, then
     * writeStereoGroups emits one record for each non-empty group.
     */
    private void writeStereoCollections(Molecule molecule, 
                                        int atomCount,
                                        StringBuffer overflow) {
     
        int abs = 0;
        int or = 0;
        int and = 0;

        int maxgroup = 0;

        for (int i = 0; i < atomCount; i++) {
            MolAtom a = molecule.getAtom(i);
            int sgt = a.getStereoGroupType();
            if (sgt != 0) {
                if (sgt == STGRP_ABS) {
                    abs++;
                }
                else if (sgt == STGRP_OR) {
                    or++;
                }
                else if (sgt == STGRP_AND) {
                    and++;
                }
            
                int sgi = a.getStereoGroupNumber();
                if (sgi > maxgroup) {
                    maxgroup = sgi;
                }
            }
        }

        if (abs == 0 && or == 0 && and == 0) {
            return;
        }

        StringBuffer buf = stringBuffer;
        buf.append("M  V30 BEGIN COLLECTION\n");

        int[] absatoms = new int[abs];
        // Group numbers index these arrays directly, so the largest number found in the first pass
        // sets their size.
        int[] orgroups = new int[maxgroup + 1];
        int[] andgroups = new int[maxgroup + 1];
        int m = 0;
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = molecule.getAtom(i);
            int sgt = a.getStereoGroupType();
            if (sgt == STGRP_ABS) {
                absatoms[m++] = i + 1;
            }
            else if (sgt == STGRP_OR) {
                orgroups[a.getStereoGroupNumber()]++;
            }
            else if (sgt == STGRP_AND) {
                andgroups[a.getStereoGroupNumber()]++;
            }
        }

        if (abs > 0) {
            lineStart = buf.length();
            buf.append("M  V30 MDLV30/STEABS");
            appendIntArrayProperty("ATOMS", absatoms, overflow);
            buf.append('\n');
        }

        if (or > 0) {
            writeStereoGroups(STGRP_OR, orgroups, molecule, overflow);
        }

        if (and > 0) {
            writeStereoGroups(STGRP_AND, andgroups, molecule, overflow);
        }

        buf.append("M  V30 END COLLECTION\n");
    }

    /**
     * For each group number that has atoms, scans the whole molecule to collect the one-based
     * indices of atoms with that type and number. It then writes STEREL<n> for OR or STERAC<n> for
     * AND, for example STEREL1. The cost is the atom count times the number of groups.
     */
    private void writeStereoGroups(int sgt,
                                   int[] sgatomcounts,
                                   Molecule molecule,
                                   StringBuffer overflow) {
        StringBuffer buf = stringBuffer;
        for (int i = 0; i < sgatomcounts.length; i++) {
            if (sgatomcounts[i] != 0) {
                int[] atoms = new int[sgatomcounts[i]];
                int m = 0;
                for (int j = 0; j < molecule.getAtomCount();
                     j++) {
                    MolAtom a = molecule.getAtom(j);
                    if (a.getStereoGroupType() == sgt) {
                        if (a.getStereoGroupNumber() == i) {
                            atoms[m++] = j + 1;
                        }
                    }
                }
                lineStart = buf.length();
                buf.append("M  V30 MDLV30/STER");
                buf.append(sgt == STGRP_OR ? "EL" : "AC");
                buf.append(i);
                appendIntArrayProperty("ATOMS", atoms, overflow);
                buf.append('\n');
            }
        }
    }
    

    // R-group member blocks of an RGfile
    private void writeRgfMolGroups(RgMolecule rgr, String format)
        throws MolExportException
    {
        // Writes each R-group as $RGP with its id, then each member molecule in its own $CTAB
        // block with a counts line, table and M  END, but without header lines.
        StringBuffer buf = stringBuffer;
        for (int i = 0; i < rgr.getRgroupCount(); i++) {
            buf.append("$RGP\n");
            writeField(rgr.getRgroupId(i), 4);
            buf.append("\n");
            int cnt = rgr.getRgroupMemberCount(i);
            for (int j = 0; j < cnt; j++) {
                Molecule mg = rgr.getRgroupMember(i, j);
                buf.append("$CTAB\n");
                writeMolfile(mg, format);
                buf.append("$END CTAB\n");
            }
            buf.append("$END RGP\n");
        }    
    }

    /**
     * Writes the V3000 R-group blocks inside the table. RLOGIC carries bits 6-11 of the logic
     * value, the bit-12 flag as 1 or 0, and the range string, with an empty range written as "".
     * Each member gets its own CTAB block through writeV3000Ctab.
     */
    private void writeV3Rgroups(RgMolecule rgr, double scale) { 
        StringBuffer buf = stringBuffer;
        for (int i = 0; i < rgr.getRgroupCount(); i++) { 
            buf.append("M  V30 BEGIN RGROUP " + rgr.getRgroupId(i) + "\n");
            buf.append("M  V30 RLOGIC ");
            int rl = rgr.getRlogic(i);
            buf.append((rl >> 6) & ((1 << 6) - 1));
            buf.append((rl & (1 << 12)) != 0 ? " 1 " : " 0 ");
            String rlr = rgr.getRlogicRange(i);
            if (rlr.equals("")) {
                buf.append("\"\"");
            } else {
                buf.append(rlr);
            }
            buf.append('\n');
            
            for (int j = 0; j < rgr.getRgroupMemberCount(i); j++) { 
                Molecule mg = rgr.getRgroupMember(i, j);
                writeV3000Ctab
                    (mg, 
                     mg.getAtomCount(), 
                     mg.getBondCount(), 
                     scale);
            }     
            buf.append("M  V30 END RGROUP\n");
        }
    }

    // r-logic line

    private void writeRlogicLines(Molecule molecule) {
        // Writes one LOG line per R-group, but only when this molecule is the root of an
        // RgMolecule. The fields are the low six bits, bits 6-11, the bit-12 flag and the range. A
        // logic value of 0x1000 | (2 << 6) | 1 writes 1, 2 and 1.
        StringBuffer buf = stringBuffer;
        CGraph parent = molecule.getParent();
        if ((parent == null) 
            || !(parent instanceof RgMolecule)
            || ((RgMolecule)parent).getRoot() != molecule) 
        {
            return;
        }
        RgMolecule rgr = (RgMolecule)parent;
        for (int i = 0; i < rgr.getRgroupCount(); i++) { 
            buf.append("M  LOG  1");
            int rl = rgr.getRlogic(i);
            writeField(rl & ((1 << 6) - 1), 4);
            writeField((rl >> 6) & ((1 << 6) - 1), 4);
            buf.append((rl & (1 << 12)) != 0 ? "   1   " : "   0   ");
            buf.append(rgr.getRlogicRange(i));
            buf.append('\n');
        }
    }

    /**
     * Decides whether an attachment value gets an APO entry. Under the '*' option it always does.
     * Otherwise only atoms outside every sgroup of the converted molecule do, or every atom when
     * that molecule is itself an sgroup. It relies on currentMolecule having been set by convert.
     */
    private boolean shouldWriteAttachment(MolAtom atom) {
        Molecule mol = this.currentMolecule;
        if (this.expandAllSgroups) {
            return true;
        }
        else {
            Sgroup sgroup = mol.findSgroupContaining(atom);
            return (sgroup == null
                    || mol.isSgroup()); 
        }
    }

    /**
     * Writes string properties either as SD data items (a ">  <key>" header, the value and a blank
     * line) or as RDF $DTYPE/$DATUM pairs. It skips $REGNO, null values and empty strings, and
     * adds no extra newline when the value already ends with one. Molecule-valued properties are
     * written only in RDF, as nested $MFMT or $RFMT records from toFormat. SD records end with
     * $$$$.
     */
    private void writeProperties(Molecule molecule) {
        StringBuffer buf = stringBuffer;
        Enumeration e = molecule.getPropertyKeys();

        String format = getFormat();
        boolean isRdf = format.equals("rdf") || format.equals("csrdf");

        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.equals("$REGNO")) continue;

            Object valo = molecule.getPropertyObject(key);

            if (valo == null) {
                continue;
            }
            if (valo instanceof String) {
                String value = (String)valo;
                if (value.length() > 0) {
                    buf.append(isRdf ? "$DTYPE " : ">  <");
                    buf.append(key);
                    buf.append(isRdf ? "\n$DATUM " : ">\n");
                    buf.append(value);
                    if (!isRdf) {
                        buf.append('\n');
                    }
                    if (!value.endsWith("\n")) {
                        buf.append('\n');
                    }
                }
            }
            else if (valo instanceof Molecule) {
                // molecule valued property
                if (isRdf) {
                    Molecule mol = (Molecule)valo;
                    boolean csRdfFlag = format.equals("csrdf");
                    buf.append("$DTYPE ");
                    buf.append(key);
                    buf.append('\n');
                    buf.append("$DATUM ");   
                    String f;             
                    if (mol.isReaction()) {
                        buf.append("$RFMT\n");
                        f = (csRdfFlag ? "csrxn" : "rxn");                                         
                    }
                    else {
                        buf.append("$MFMT\n");
                        f = (csRdfFlag ? "csmol" : "mol");
                    }

                    // A nested record uses V3000 when the outer export forced V3 or the nested
                    // molecule itself needs it. The cs prefix is kept for csrdf.
                    if ((versionSpecified && v3Format) || requiresV3Format(mol)) {
                        f = f + ":V3";         
                    }                  

                    buf.append(mol.toFormat(f));               
                }
            }
        }

        if (!isRdf) {
            buf.append("$$$$\n");
        }
    }

    /**
     * CR and LF are replaced by spaces so that a comment never spills past its single header line.
     */
    private void writeComment(String comment) {
        StringBuffer buf = stringBuffer;
        int l = comment.length();
        for (int i = 0; i < l; i++) {
            char c = comment.charAt(i);
            if (c == '\r' || c == '\n') c = ' ';
            buf.append(c);
        }
        buf.append('\n');
    }

    //
    // V2000 reaction
    //

    private void writeRxnV2000(RxnMolecule rxn, String format) 
        throws MolExportException
    {
        // Writes a V2000 reaction: $RXN, a blank name line, a program line with a four-digit year,
        // the comment, and the reactant and product counts, with the agent count only when agents
        // exist. Each component follows as a $MOL block with a full header: reactants first, then
        // products, then agents.
        StringBuffer buf = stringBuffer; 

        buf.append("$RXN\n\n");
        buf.append("  Marvin       ");
        writeDateStamp(10000, 4);
        buf.append('\n');

        // comment line
        writeComment(rxn.getComment());

        int nr = rxn.getReactantCount();
        int np = rxn.getProductCount();
        int na = rxn.getAgentCount();
        writeField(nr, 3);
        writeField(np, 3);
        if (na > 0) {
            writeField(na, 3);
        }
        buf.append("\n");
    
        for (int i = 0, nm = nr + np + na; i < nm; i++) {
            buf.append("$MOL\n");
            Molecule mol = null;
            if (i < nr) {
                mol = rxn.getReactant(i);
            }
            else if (i < (nr + np)) {
                mol = rxn.getProduct(i - nr);
            }
            else {
                mol = rxn.getAgent(i - nr - np);
            }

            writeMoleculeHeader(mol);
            writeMolfile(mol, format);                
        }
        // Writes LOG lines only when this reaction is the root of an RgMolecule.
        writeRlogicLines(rxn);
    }

    /**
     * Writes a V3000 reaction. Components are written as CTAB blocks in REACTANT, PRODUCT and
     * optional AGENT sections, without per-component header lines. Any R-group blocks and a single
     * M  END for the whole reaction follow.
     */
    private void writeRxnV3000(RxnMolecule rxn, 
                               double scale,
                               RgMolecule rgr) {
        StringBuffer buf = stringBuffer; 
        buf.append("$RXN V3000\n\n");

        buf.append("  Marvin       ");
        writeDateStamp(10000, 4);
        buf.append('\n');

        // comment line
        writeComment(rxn.getComment());

        int nr = rxn.getReactantCount();
        int np = rxn.getProductCount();
        int na = rxn.getAgentCount();
        buf.append("M  V30 COUNTS ").append(nr).append(' ').append(np);
        if (na > 0) buf.append(' ').append(na);
        buf.append("\nM  V30 BEGIN REACTANT\n");
        for (int i = 0; i < nr; i++) {
            Molecule mol = rxn.getReactant(i);
            writeV3000Ctab(mol, 
                           mol.getAtomCount(), 
                           mol.getBondCount(), 
                           scale);
        }
        buf.append("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n");
        for (int i = 0; i < np; i++) {
            Molecule mol = rxn.getProduct(i);
            writeV3000Ctab(mol, 
                           mol.getAtomCount(), 
                           mol.getBondCount(), 
                           scale);
        }
        buf.append("M  V30 END PRODUCT\n");
        if (na > 0) {
            buf.append("M  V30 BEGIN AGENT\n");
            for (int i = 0; i < na; i++) {
                Molecule mol = rxn.getAgent(i);
                writeV3000Ctab(mol, 
                               mol.getAtomCount(), 
                               mol.getBondCount(), 
                               scale);
            }
            buf.append("M  V30 END AGENT\n");
        }

        if (rgr != null) {
            writeV3Rgroups(rgr, scale);
        }

        // M END receives the wrapper when there is one, so appendMEnd sees the object being
        // exported.
        appendMEnd(rgr != null ? rgr : rxn);
    }

    //
    // RG mol
    //

    private void writeRgfMol(RgMolecule rgr, String format) 
        throws MolExportException
    {
        // Writes the RGfile layout: a header line with the date stamp, $MOL, the header lines
        // inside $HDR, the root table inside $CTAB, then the $RGP groups, closed by $END MOL. sdf
        // and cssdf are mapped to their molfile names for the nested tables, and the compact
        // choice is the same either way.
        StringBuffer buf = stringBuffer;
        buf.append("$MDL  REV  1 ");
        writeDateStamp(100, 2);
        buf.append("\n$MOL\n");

        buf.append("$HDR\n");
        writeMoleculeHeader(rgr);
        buf.append("$END HDR\n");

        buf.append("$CTAB\n");

        String f;
        if (format.equals("sdf")) {
            f = "mol";
        }
        else if (format.equals("cssdf")) {
            f = "csmol";
        } else {
            f = format;
        }

        Molecule root = rgr.getRoot();
        if (root instanceof RxnMolecule) {
            writeRxnV2000((RxnMolecule)root, f);
        }
        else {
            writeMolfile(root, f);
        }

        buf.append("$END CTAB\n");
        writeRgfMolGroups(rgr, f);
        buf.append("$END MOL\n");
    }


    /**
     * Appends an M END line to the buffer.
     * @param molecule the molecule being written
     */
    protected void appendMEnd(Molecule molecule) {
        StringBuffer buf = stringBuffer;
        buf.append("M  END\n");
    }

    /**
     * A pseudo atom whose symbol is longer than the three-column label field is written as "A";
     * any other symbol is passed through.
     */
    private static String atomLabel(MolAtom a) {
        String label = a.getSymbol();
        if (label.length() > 3 && a.getAtno() == 117) {
            // long pseudo atom labels are written as "A"
            label = "A";
        }
        return label;
    }

    /**
     * In compact mode, writes width alphabet characters, lowest six bits first. For example, 300
     * with width 2 gives 44 then 4, which is "i4". Otherwise the decimal value is right-aligned in
     * width columns with spaces.
     */
    private void writeField(int n, int width) {
        if (compactEncoding) {
            // 6 bits per character, least significant first
            StringBuffer sb = stringBuffer;
            for (int i = 0; i < width; i++) {
                sb.append(base64Alphabet[n & 63]);
                n >>= 6;
            }
            return;
        }
        appendRight(n, width, ' ');
    }

    /**
     * The compact form writes four characters (24 bits) of the value in ten-thousandths, offset by
     * 2^23 so that values down to about -838.86 stay positive; 1.5 becomes 8403608 before
     * encoding. The plain form builds a sign prefix padded to five characters plus the
     * four-decimal number and keeps the last ten characters, so -1.5 becomes "   -1.5000".
     */
    private void writeCoordinate(double n) {
        if (compactEncoding) {
            // offset by 2^23 + 0.5 so that the value is positive and rounded
            int encoded = (int)(n * 10000 + 8388608.5);
            StringBuffer sb = stringBuffer;
            sb.append(base64Alphabet[encoded & 63]);
            sb.append(base64Alphabet[(encoded >> 6) & 63]);
            sb.append(base64Alphabet[(encoded >> 12) & 63]);
            sb.append(base64Alphabet[(encoded >> 18) & 63]);
        }
        else {
            StringBuffer buf = numberBuffer;
            buf.setLength(0);
            buf.append(n < 0 ? "    -" : "     ");
            String sn = formatCoordinate(Math.abs(n));
            int l = sn.length();
            stringBuffer.append(sn.substring(l - 10, l));
        }    
    }
    
    /**
     * The sign goes into numberBuffer first, and formatCompact appends the digits after it and
     * returns the whole buffer, so -2.5 gives "-2.5".
     */
    private void writeNumber(double n) {
        if (rawNumbers) {
            stringBuffer.append(n);
        }
        else {
            numberBuffer.setLength(0);
            if (n < 0) {
                numberBuffer.append('-');
            }
            String sn = formatCompact(Math.abs(n));
            stringBuffer.append(sn);
        }
    }


    /**
     * appends the number with 4 decimals to the number buffer
     * and returns its content
     */
    private String formatCoordinate(double coord) {
        // Appends to numberBuffer without clearing it, so the caller's prefix is kept. It rounds
        // to four decimals, and a fraction that rounds up to 10000 carries into the integer part,
        // so 1.99996 gives "2.0000".
        StringBuffer buf = numberBuffer;
        int icoord = (int)coord;
        int fcoord = (int)((coord - icoord) * 10000 + 0.5);
        if (fcoord == 10000) {
            buf.append(icoord + 1);
            buf.append(".0000");
        } else {
            String s = "0000" + fcoord;
            int l = s.length();
            buf.append(icoord);
            buf.append('.');
            buf.append(s.substring(l - 4, l));
        }
        return buf.toString();
    }

    /**
     * appends the number with at most 4 decimals, trailing zeros
     * dropped, to the number buffer and returns its content
     */
    private String formatCompact(double coord) {
        // Works like formatCoordinate but drops trailing zeros, and drops the point too when the
        // rounded fraction is zero. So 2.5 gives "2.5", 0.05 gives "0.05" and 3.00001 gives "3".
        StringBuffer buf = numberBuffer;
        int icoord = (int)coord;
        int fcoord = (int)((coord - icoord) * 10000 + 0.5);
        if (fcoord == 10000) {
            buf.append(icoord + 1);
        }
        else if (fcoord == 0) {
            buf.append(icoord);
        }
        else {
            String s = "0000" + fcoord;
            int l = s.length();
            buf.append(icoord);
            buf.append('.');
            int idx = l - 1;
            while (idx >= l - 4) {
                char ch = s.charAt(idx);
                if (ch != '0') {
                    break;
                }
                idx--;
            }
            // s is zero-padded, so its last four characters are the four decimals, and idx has
            // moved left past any trailing zeros.
            buf.append(s.substring(l - 4, idx + 1));    
        }   
        return buf.toString();
    }



    /**
     * Maps a radical value to the code written in RAD lines and properties: 1 gives 2, 2 and 6
     * give 1, 10 gives 3, and anything else gives 0.
     */
    private static int radicalCode(int radical) {
        switch (radical) {
        case 1: return 2;
        case 2: return 1;
        case 6: return 1;
        case 10: return 3;
        }
        return 0;
    }

    private void appendIntProperty(String name, int value, StringBuffer overflow) 
    {
        appendProperty(name, String.valueOf(value), overflow);
    }

    /**
     * A value containing a quote or a space is quoted. The text " NAME=value" is built in overflow
     * and then wrapped against the length of the current line.
     */
    private void appendProperty(String name, String value, StringBuffer overflow)
    {
        StringBuffer sb = stringBuffer;
        if (value.indexOf('"') > -1 || value.indexOf(' ') > -1) {
            value = quoteValue(value);
        }
        int wrap = sb.length() - lineStart;
        overflow.setLength(0);
        overflow.append(' ');
        overflow.append(name);
        overflow.append('=');
        overflow.append(value);
        flushWrappedLine(wrap, overflow);
    }

    /**
     * Doubles each quote and wraps the result in quotes, so a"b becomes "a""b". After each
     * insertion the search resumes two characters past the found quote, skipping both copies.
     */
    private String quoteValue(String value) {
        StringBuffer sb = new StringBuffer(value);
        for (int idx = indexOfChar(sb, '"', 0); idx != -1; 
             idx = indexOfChar(sb, '"', idx + 2)) 
        {
            sb.insert(idx, '"');
        }
        sb.insert(0, '"');
        sb.append('"');
        return sb.toString();
    }

    private int indexOfChar(StringBuffer sb, char ch, int startIndex) {
        for (int idx = startIndex; idx < sb.length(); idx++) {
            if (sb.charAt(idx) == ch) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Writes " NAME=(n" and then each value as its own chunk, the last one closing the
     * parenthesis, so wrapping can break between values. An empty array gives " NAME=(0)".
     */
    private void appendIntArrayProperty(String name, 
                                        int[] values, 
                                        StringBuffer overflow) 
    {
        StringBuffer sb = stringBuffer;
        int wrap = sb.length() - lineStart;
        startProperty(name, overflow);
        overflow.append(values.length);
        if (values.length == 0) {
            overflow.append(')');
        }
        flushWrappedLine(wrap, overflow);
 
        for (int idx = 0; idx < values.length; idx++) {
            wrap = sb.length() - lineStart;
            overflow.setLength(0);
            overflow.append(' ');
            overflow.append(values[idx]);
            if (idx == values.length - 1) {
                overflow.append(')');
            }
            flushWrappedLine(wrap, overflow);
        }
    }

    /**
     * Uses the same layout as appendIntArrayProperty, with the values written in default double
     * text.
     */
    private void appendDoubleArrayProperty(String name, 
                                           double[] values, 
                                           StringBuffer overflow) 
    {
        StringBuffer sb = stringBuffer;
        int wrap = sb.length() - lineStart;
        startProperty(name, overflow);
        overflow.append(values.length);
        if (values.length == 0) {
            overflow.append(')');
        }
        flushWrappedLine(wrap, overflow);
 
        for (int idx = 0; idx < values.length; idx++) {
            wrap = sb.length() - lineStart;
            overflow.setLength(0);
            overflow.append(' ');
            overflow.append(values[idx]);
            if (idx == values.length - 1) {
                overflow.append(')');
            }
            flushWrappedLine(wrap, overflow);
        }
        
    }

    private void startProperty(String name, StringBuffer overflow) {
        overflow.setLength(0);
        overflow.append(' ');
        overflow.append(name);
        overflow.append("=(");        
    }

    /**
     * If the chunk would take the line past 77 characters, the line is ended with " -" and a new
     * "M  V30" line is started. A chunk still longer than 73 characters is split: 73 characters
     * and "-" end the line, and the rest continues from offset 72 with its first character
     * replaced by a space. A 100-character chunk therefore leaves a 28-character remainder.
     * lineStart moves to each new line.
     */
    private void flushWrappedLine(int wrap, StringBuffer overflow) {
        StringBuffer sb = stringBuffer;
        if (wrap + overflow.length() > 77) {
            sb.append(" -\n");
            lineStart = sb.length();
            sb.append("M  V30");
        }
        while (overflow.length() > 73) {
            char[] arr = new char[73];
            overflow.getChars(0, 73, arr, 0);
            sb.append(arr);
            sb.append("-\n");
            lineStart = sb.length();
            sb.append("M  V30");
            int newLength = overflow.length() - 72;
            for (int i = 0; i < newLength; i++) {
                overflow.setCharAt(i, overflow.charAt(i + 72));
            }
            overflow.setCharAt(0, ' ');
            overflow.setLength(newLength);            
        }
        sb.append(overflow.toString());
    }

    /**
     * An atom counts as a query atom when it has SMARTS properties other than v, has a query
     * string, or has a valence property above 14.
     */
    private static boolean isQueryAtom(MolAtom a) {
        if (a.hasSMARTSPropsExcluding("v") || a.getQuerystr() != null) {
            return true;
        }
        if (a.getValenceProp() > 14) {
            return true;
        }
        return false;
    }

    /*
     * computes bracket coordinates (array can be freely modified; 
     * current implementation returns new array every time)
     */
    private double[][] computeSgroupBrackets(Sgroup sgroup) {
        // Places both brackets on the bounding box of the sgroup atoms, widened by a fixed margin.
        // brackets[1] is the left edge from bottom to top and brackets[0] the right edge from top
        // to bottom. Each row holds x, y, z for two points, with z zero and positions 6-8 left at
        // zero.
        MolAtom[] atoms = sgroup.getAtomArray();
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (int l = 0; l < atoms.length; l++) {
            double x = atoms[l].getX();
            if (x > maxx) {
                maxx = x;
            }
            if (x < minx) {
                minx = x;
            }
            double y = atoms[l].getY();
            if (y > maxy) {
                maxy = y;
            }
            if (y < miny) {
                miny = y;
            }
        }
        double[][] brackets = new double[2][9];
        double margin = 0.7840000000000001;
        brackets[1][0] = minx - margin;
        brackets[1][1] = miny - margin;
        brackets[1][2] = 0D;
        brackets[1][3] = minx - margin;
        brackets[1][4] = maxy + margin;
        brackets[1][5] = 0D;
        brackets[0][0] = maxx + margin;
        brackets[0][1] = maxy + margin;
        brackets[0][2] = 0D;
        brackets[0][3] = maxx + margin;
        brackets[0][4] = miny - margin;
        brackets[0][5] = 0D;
        return brackets;
    }

    /**
     * True when the atom is a link node whose first outer atom is set, or whenever its second
     * outer atom is set. Both V2000 passes and the V3000 writer call it with the same arguments,
     * so the counts and fills agree.
     */
    private static boolean isLinkNodeAtom(MolAtom a, Molecule mol) {
        return 
            (a.isLinkNode()) 
            && (a.getLinkNodeOuterAtom(0) != -1) 
            || (a.getLinkNodeOuterAtom(1) != -1);
    }
}
