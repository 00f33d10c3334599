package dbg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
  @Test public void t() throws Exception {
    android.app.Application a = RuntimeEnvironment.getApplication();
    System.out.println("pkg=" + a.getPackageName() + " target=" + a.getApplicationInfo().targetSdkVersion + " str=" + a.getString(evtatec.match3d.tilemaster.cube.R.string.permissions_rationale_title));
    System.out.println(a.getPackageManager().getPackageInfo(a.getPackageName(), 8).providers);
  }
}
