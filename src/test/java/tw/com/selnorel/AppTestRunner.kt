package tw.com.selnorel

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the app as a device does: each test gets a new sandbox, as each launch gets a new process,
 * so the libraries' singletons (WorkManager, FirebaseApp, FacebookSdk) and the app's objects start
 * afresh, and the web folder is removed; and the manifest's providers run before MyApplication.onCreate (Robolectric 4.18.1 has
 * that switch, off by default).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getSandbox(method: FrameworkMethod): AndroidSandbox {
        val manager = RobolectricTestRunner::class.java.getDeclaredField("sandboxManager")
            .apply { isAccessible = true }.get(this)
        (manager.javaClass.getDeclaredField("sandboxesByKey").apply { isAccessible = true }
            .get(manager) as MutableMap<*, *>).clear()
        return super.getSandbox(method)
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        // each start is a first install
        appDataDir.deleteRecursively()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
