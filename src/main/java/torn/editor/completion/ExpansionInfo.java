/*
 * Pairs the popup's description text with the opportunities listed under it, as an
 * ExpansionManager returns them.
 */
package torn.editor.completion;

public class ExpansionInfo {

    public final String description;
    public final ExpansionOpportunity[] opportunities;

    public ExpansionInfo(String description, ExpansionOpportunity[] opportunities) {
        this.description = description;
        this.opportunities = opportunities;
    }

}
