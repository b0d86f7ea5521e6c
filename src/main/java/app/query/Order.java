/*
 * Sort directions for queries; FilterQuery omits the order parameter for DEFAULT.
 */
package app.query;

public enum Order {
	DEFAULT("default"), ASC("asc"), DESC("desc");

	private final String value;

	private Order(final String value) {
		this.value = value;
	}

	String getValue() {
		return this.value;
	}
}
