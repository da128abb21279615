package beldetia.struc;

/**
 * Parity values, stereo group types and wedge flags.
 */
public interface StereoConstants {
    int PARITY_ODD = 16;
    int PARITY_EVEN = 32;
    int PARITY_EITHER = 48;

    int STGRP_ABS = 1;
    int STGRP_OR = 2;
    int STGRP_AND = 3;

    int WEDGE_UP = 8;
    int WEDGE_DOWN = 16;
    int WEDGE_EITHER = 24;
}
