// Stand-in for XXPermissions (com.hjq.permissions), which is served only by a registry these
// machines do not reach. Called members only.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
