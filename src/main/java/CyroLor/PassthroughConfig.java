package CyroLor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * How the rows of a SOQL query given as it is (pass-through) become the rows of the statement: as
 * one count, or as the output columns, with the parameters bound by name and the aggregate
 * results (expr0...) renamed.
 */
public class PassthroughConfig {
    /**
     * Once useBasicCount sets this it stays set; nothing here clears it.
     */
    private boolean basicCount;
    /**
     * Starts empty rather than null, so a config with no setter call has no columns.
     */
    private String[] outputColumns = new String[0];
    private ArrayList<String> parameterBindings = new ArrayList<String>();
    private HashMap<String, String> aggregateNames = new HashMap<String, String>();

    // The context is the request whose inputs give these values.
    public PassthroughConfig(RequestContext context) {
    }

    public void useBasicCount() {
        basicCount = true;
    }

    public void setOutputColumns(String[] outputColumns) {
        // The array is kept as given, not copied, so later changes by the caller show here.
        this.outputColumns = outputColumns;
    }

    public void setParameterBindings(ArrayList<String> parameterBindings) {
        this.parameterBindings = parameterBindings;
    }

    public void setAggregateNames(HashMap<String, String> aggregateNames) {
        this.aggregateNames = aggregateNames;
    }
}
