/*
 * Identifies a bin by its number and whether it is hardware; the name is set later and takes no
 * part in equals or hashCode, so hardware bin 1 and software bin 1 are different keys.
 */
package spry.model.bin;

import java.util.Objects;

/**
 * A hardware or software bin, named by its HBR or SBR.
 */
public class Bin {
	private final int number;
	private final boolean hardware;
	private String name = null;

	public Bin(int number, boolean hardware) {
		this.number = number;
		this.hardware = hardware;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Bin) && ((Bin) o).number == number && ((Bin) o).hardware == hardware;
	}

	@Override
	public int hashCode() {
		return Objects.hash(number, hardware);
	}

	@Override
	public String toString() {
		return Integer.toString(number);
	}
}
