// Stand-in for the Google Material font of the Iconics library (a font resource that no Maven
// build can merge); only the icon names this app uses.
package com.mikepenz.google_material_typeface_library;

public class GoogleMaterial {
    public enum Icon {
        gmd_account_circle, gmd_check, gmd_format_list_bulleted, gmd_history, gmd_local_taxi,
        gmd_power_settings_new, gmd_swap_vert
    }
}
