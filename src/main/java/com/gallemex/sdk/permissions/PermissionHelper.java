package com.gallemex.sdk.permissions;

import android.content.Context;

/**
 * Holds a Context for the checks and requests inherited from PermissionBase.
 */
public final class PermissionHelper extends PermissionBase {

    public PermissionHelper(Context context) { super.context = context; }
}
