/*
 * Callback that hands one selected NavDrawerItem to its implementer.
 */
package app.nav.listener;

import app.belnofen.NavDrawerItem;

public interface ItemListener {

     void onItemSelected(NavDrawerItem drawerItem);
}
