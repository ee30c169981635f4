package spry.model.part;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a data store in file order.
 */
public class PartResultHolder {
	private final List<PartInsertion> parts = new ArrayList<PartInsertion>();

	public List<PartInsertion> getParts() {
		return parts;
	}
}
