package ui.expand;

/**
 * Something that can be expanded
 */
public interface Expandable {
	/**
	 * Implementations handed to ExpandableHelper must also be Views, because the helper casts
	 * them.
	 */
	boolean isExpanded();
}
