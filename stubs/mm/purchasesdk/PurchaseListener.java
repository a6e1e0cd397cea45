// Stand-in for the billing SDK mm.purchasesdk, which no registry serves: the listener that Purchase answers through.
package mm.purchasesdk;

import android.os.Bundle;

public interface PurchaseListener {
	void onInitFinish(boolean ok, String text);

	void onOrderFinish(boolean paid, String text, Bundle order);
}
