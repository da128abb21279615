package beldetia.struc.sgroup;

/**
 * An S-group that can be shown expanded or contracted.
 */
public interface Expandable {
    boolean isExpanded();
}
