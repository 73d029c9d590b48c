package CyroLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The optimizer's result as it is built up.
 */
final class ResultBuilder implements ExecutionResult {
    /**
     * None until setState or setPartials changes it.
     */
    private CompletionState state = CompletionState.None;
    private boolean aggregated;
    private boolean sorted;
    private boolean limited;
    private final List<Object> local = new ArrayList<Object>();

    @Override
    public CompletionState getState() {
        return state;
    }

    void setState(CompletionState state) {
        this.state = state;
    }

    @Override
    public boolean isAggregated() {
        return aggregated;
    }

    @Override
    public boolean isSorted() {
        return sorted;
    }

    @Override
    public boolean isLimited() {
        return limited;
    }

    /**
     * All three flags are replaced together, so a caller passes every one, not just the one that
     * changed.
     */
    void setPushed(boolean aggregated, boolean sorted, boolean limited) {
        this.aggregated = aggregated;
        this.sorted = sorted;
        this.limited = limited;
    }

    @Override
    public boolean isLocal(Object node) {
        // Membership goes by equals, so a predicate equal to a kept one counts as local.
        return local.contains(node);
    }

    // The predicates left to the driver; each is kept once.
    void addPredicates(List<Object> predicates) {
        // A null list adds nothing; a predicate already kept is not added a second time.
        if (predicates != null) {
            for (Object p : predicates) {
                if (!local.contains(p)) {
                    local.add(p);
                }
            }
        }
    }

    // The same, by the part of the query they come from.
    void addDeferred(Map<ClausePart, List<Object>> byPart) {
        // The parts are not kept; their predicates join the one local list, each at most once.
        for (List<Object> predicates : byPart.values()) {
            addPredicates(predicates);
        }
    }

    // The IN lists with the restrictions that the limiter left on them. The driver sends one query
    // and carries each list whole or not at all, so a list still restricted is filtered again here.
    void setPartials(Hashtable<Object, Object> partials) {
        // An empty map leaves the state as it was; any entry makes it Partial.
        if (!partials.isEmpty()) {
            state = CompletionState.Partial;
        }
    }
}
