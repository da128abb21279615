package beldetia.marvin.util;

/**
 * Thrown by an export module when a structure cannot be written in the format asked for.
 */
public class MolExportException extends Exception {

    public MolExportException(String message) {
        super(message);
    }
}
