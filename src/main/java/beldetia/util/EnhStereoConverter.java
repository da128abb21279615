package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Puts the stereo centres that are in no stereo group into one, for enhanced stereo output.
 */
public class EnhStereoConverter {

    /**
     * Each atom of the molecule's graph union with a local parity there and no stereo group joins
     * ABS when absolute is true or the chiral flag is set, else AND group 1.
     */
    public static void convert(Molecule mol, boolean absolute) {
        boolean abs = absolute || mol.isAbsStereo();
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom a = union.getAtom(i);
            if (union.getLocalParity(i) != 0 && a.getStereoGroupType() == 0) {
                if (abs) {
                    a.setStereoGroupType(StereoConstants.STGRP_ABS);
                }
                else {
                    a.setStereoGroupType(StereoConstants.STGRP_AND);
                    a.setStereoGroupNumber(1);
                }
            }
        }
    }
}
