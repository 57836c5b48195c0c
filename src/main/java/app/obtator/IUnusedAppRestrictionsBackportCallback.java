/*
 * Binder-side callback interface whose Stub turns a raw IBinder into this interface. A null binder
 * gives null. A local object registered under the descriptor and of this type is returned as it
 * is. Any other binder is wrapped in a Proxy that only stores it and hands it back through
 * asBinder.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IUnusedAppRestrictionsBackportCallback extends IInterface {
    abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportCallback {
        public static IUnusedAppRestrictionsBackportCallback asInterface(final IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            final IInterface localInterface = iBinder.queryLocalInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
            // The instanceof test guards the cast below, so a local object registered under the
            // same descriptor but of another type falls through to a Proxy.
            if (localInterface != null && localInterface instanceof IUnusedAppRestrictionsBackportCallback) {
                return (IUnusedAppRestrictionsBackportCallback)localInterface;
            }
            // The interface declares no calls of its own, so the proxy only needs to carry the
            // binder.
            return new Proxy(iBinder);
        }

        private static class Proxy implements IUnusedAppRestrictionsBackportCallback {
            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }
        }
    }
}
