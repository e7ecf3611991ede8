package ISPack.ISUtil;

/**
 * A boolean that a callee sets for its caller.
 */
public class JPISBoolean {

	private boolean m_bValue;

	public void setValue(boolean bValue) {
		this.m_bValue = bValue;
	}

	public boolean getValue() {
		return m_bValue;
	}
}
