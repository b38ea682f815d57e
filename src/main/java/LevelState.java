/**
 * Holds per-level fields; level starts at 2 and is read and written through getLevel and setLevel.
 */
public final class LevelState {
	public int[] slots;
	public int[] buffer = new int[4];
	public int firstSlot = buffer[0];
	public int lastIndex = -1;
	public boolean dirty;
	public short flags;
	private int level = 2;
	public final void setLevel(int lv){
		this.level = lv;
	}
	public final int getLevel(){
		return this.level;
	}
}
