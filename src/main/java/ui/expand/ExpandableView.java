package ui.expand;

/**
 * A view that is expandable
 */
public interface ExpandableView extends Expandable {
}
