package valrarix.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs the store reports as owned.
 */
public class Inventory {

	private final List<String> ownedSkus = new ArrayList<String>();

	public Inventory(List<String> ownedSkus) {
		this.ownedSkus.addAll(ownedSkus);
	}

	public List<String> getOwnedSkus() {
		return new ArrayList<String>(ownedSkus);
	}
}
