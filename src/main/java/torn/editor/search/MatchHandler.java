/*
 * Callback that receives each matched fragment so it can be shown.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public interface MatchHandler {
public void showMatchedFragment(Fragment frag);
}
