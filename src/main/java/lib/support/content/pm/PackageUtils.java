/*
 * Looks up this app's own PackageInfo with the given flags and turns NameNotFoundException into a
 * null result, which callers must check.
 */
package lib.support.content.pm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * 이 앱의 패키지 정보. 읽을 수 없으면 null.
     */
    public static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
