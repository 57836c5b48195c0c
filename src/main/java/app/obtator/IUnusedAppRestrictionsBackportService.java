/*
 * Binder service interface with one call, setCallback, and a Stub that receives that call from
 * callers in other processes. The Stub attaches itself under its descriptor when constructed, so a
 * queryLocalInterface lookup in the same process finds the object directly. onTransact reads the
 * caller's binder from the parcel, converts it with the callback Stub's asInterface, and passes
 * the result to the subclass's setCallback.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnusedAppRestrictionsBackportService extends IInterface {
    void setCallback(IUnusedAppRestrictionsBackportCallback callback);

    abstract class Stub extends Binder implements IUnusedAppRestrictionsBackportService {
        public Stub() {
            this.attachInterface(this, "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * FIRST_CALL_TRANSACTION is setCallback. INTERFACE_TRANSACTION replies with the descriptor,
         * and any remaining code goes to the Binder default.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
                return true;
            }
            else {
                // The parcel must begin with the same descriptor that was attached in the
                // constructor; this check runs before any argument is read.
                data.enforceInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
                // A null binder in the parcel reaches setCallback as null, because asInterface
                // returns null for it.
                this.setCallback(IUnusedAppRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
        }
    }
}
