/*
 * A drawable container that shows one child chosen by the current state. StateListState holds a
 * state spec for each child in stateSets, kept parallel to the container's child storage. On a
 * state change, onStateChange selects the first child whose spec matches, and falls back to the
 * first child that matches StateSet.WILD_CARD. growArray keeps the spec array the same size as the
 * child storage. mutate copies the specs so that a mutated drawable stops sharing them with other
 * drawables built from the same state.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

@SuppressLint("RestrictedAPI")
class StateListDrawable extends DrawableContainer {
    private StateListState state;
    private boolean mutated;

    /**
     * Builds a new StateListState from the source, which shares the source's spec array until
     * mutate. It then selects the child for the current state so the right child is shown at once.
     */
    StateListDrawable(StateListState sourceState, Resources resources) {
        super();
        this.setConstantState(new StateListState(sourceState, this, resources));
        this.onStateChange(this.getState());
    }

    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // Selects the child for the current state again once the theme has been applied.
        this.onStateChange(this.getState());
    }

    public Drawable mutate() {
        // Runs only once, and only when the container's own mutate returns this drawable; the flag
        // stops the specs from being copied again.
        if (!this.mutated && super.mutate() == this) {
            this.state.mutate();
            this.mutated = true;
        }

        return this;
    }

    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        // The first matching child in insertion order wins, so children added earlier take
        // priority.
        int index = this.state.indexOfStateSet(stateSet);
        if (index < 0) {
            index = this.state.indexOfStateSet(StateSet.WILD_CARD);
        }

        // selectDrawable is called before changed is checked, so the selection always runs; the
        // result is true if either step reported a change.
        return this.selectDrawable(index) || changed;
    }

    /**
     * Turns state attributes into a spec. Unresolved names (0), id and drawable are skipped. For
     * example, state_pressed=false and state_enabled=true become [-state_pressed, state_enabled].
     * The array is sized for every attribute and then trimmed to the number kept.
     */
    int[] getStateFromAttributes(AttributeSet attrSet) {
        int attributeCount = attrSet.getAttributeCount();
        int[] states = new int[attributeCount];
        int count = 0;

        for(int i = 0; i < attributeCount; ++i) {
            int attributeNameResource = attrSet.getAttributeNameResource(i);
            if (attributeNameResource != 0) {
                if (attributeNameResource != android.R.attr.id && attributeNameResource != android.R.attr.drawable) {
                    int nextCount = count + 1;
                    boolean value = attrSet.getAttributeBooleanValue(i, false);
                    // a false state attribute is stored as its negated id
                    if (!value) {
                        attributeNameResource = -attributeNameResource;
                    }

                    states[count] = attributeNameResource;
                    count = nextCount;
                }
            }
        }

        return StateSet.trimStateSet(states, count);
    }

    /**
     * Uses the given state directly rather than a copy and selects no child; a null source leaves
     * the state unset.
     */
    StateListDrawable(StateListState sourceState) {
        if (sourceState != null) {
            this.setConstantState(sourceState);
        }

    }

    @Override
    StateListState cloneConstantState() {
        return new StateListState(this.state, this, (Resources)null);
    }

    @Override
    void setConstantState(DrawableContainer.ConstantState constantState) {
        super.setConstantState(constantState);
        if (constantState instanceof StateListState) {
            this.state = (StateListState)constantState;
        }

    }

    public boolean isStateful() {
        // Always reports itself as stateful, whatever children it holds.
        return true;
    }

    static class StateListState extends DrawableContainer.ConstantState {
        /**
         * Entry i is the state spec for child i.
         */
        int[][] stateSets;

        StateListState(StateListState original, StateListDrawable owner, Resources resources) {
            super(original, owner, resources);
            if (original != null) {
                // A copy shares the original's outer array until mutate replaces it; a new state
                // gets an empty array sized to the current capacity.
                this.stateSets = original.stateSets;
            } else {
                this.stateSets = new int[this.getCapacity()][];
            }

        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            // Stores the spec at the index returned for the new child, so the spec and the child
            // stay aligned.
            int index = this.addChild(drawable);
            this.stateSets[index] = stateSet;
            return index;
        }

        @Override
        void mutate() {
            // Replaces the shared array with per-entry clones, so later edits stop reaching other
            // drawables built from the same state; null entries stay null.
            int[][] current = this.stateSets;
            int[][] copy = new int[current.length][];

            for(int i = current.length - 1; i >= 0; --i) {
                int[][] sets = this.stateSets;
                copy[i] = sets[i] != null ? (int[])sets[i].clone() : null;
            }

            this.stateSets = copy;
        }

        public Drawable newDrawable() {
            return new StateListDrawable(this, (Resources)null);
        }

        public Drawable newDrawable(Resources resources) {
            return new StateListDrawable(this, resources);
        }

        /**
         * Checks only the first getChildCount entries and returns -1 when none match.
         */
        int indexOfStateSet(int[] stateSet) {
            int[][] sets = this.stateSets;
            int childCount = this.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                if (StateSet.stateSetMatches(sets[i], stateSet)) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            // Copies the first oldSize specs into the larger array; the new slots start as null.
            int[][] grown = new int[newSize][];
            System.arraycopy(this.stateSets, 0, grown, 0, oldSize);
            this.stateSets = grown;
        }
    }
}
