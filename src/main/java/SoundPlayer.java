/*
 * Plays short WAV clips through MMAPI players: a nv set and a nan set of chi, peng, gang and hu
 * clips, an nvplay clip and two dice clips. The constructor realizes and prefetches every player
 * up front; each play method calls stopAll, rebuilds its own player if it is still null, then
 * starts it only when Config.soundEnabled is set. stopAll covers the nv, nvplay and dice players
 * but not the nan ones. Every failure is printed and swallowed, so no exception reaches the
 * caller.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	// 音量
	private static int VOLUME = 15;

	// 语音
	// 女
	private Player playerNvChi = null;
	private Player playerNvGang = null;
	private Player playerNvHu = null;
	private Player playerNvPeng = null;
	private Player playerNvPlay = null;
	/**
	 * Each control comes from getControl and may be null when a player offers no VolumeControl.
	 */
	VolumeControl volumeNvChi, volumeNvGang, volumeNvHu, volumeNvPeng,volumeNvPlay;

	private Player playerSezi0 = null;
	private Player playerSezi1 = null;
	VolumeControl volumeSezi0,volumeSezi1;
	// 男
	private Player playerNanChi = null;
	VolumeControl volumeNanChi;
	private Player playerNanPeng = null;
	VolumeControl volumeNanPeng;
	private Player playerNanGang = null;
	VolumeControl volumeNanGang;
	private Player playerNanHu = null;
	VolumeControl volumeNanHu;

	/**
	 * All players are built in one try block, so an exception while creating one clip leaves that
	 * player and every player after it null; the play methods rebuild any null player on first
	 * use. Realizing and prefetching here acquires resources early so start has less to do.
	 */
	public SoundPlayer() {

		try {		
			playerNvPlay = Manager.createPlayer(getClass().getResourceAsStream("/nvplay.wav"), "audio/x-wav");
			playerNvPlay.realize();
			playerNvPlay.prefetch();
			volumeNvPlay = (VolumeControl) playerNvPlay.getControl("VolumeControl");
			
			playerSezi0 = Manager.createPlayer(getClass().getResourceAsStream("/sezi0.wav"), "audio/x-wav");
			playerSezi0.realize();
			playerSezi0.prefetch();
			volumeSezi0 = (VolumeControl) playerSezi0.getControl("VolumeControl");
			
			playerSezi1 = Manager.createPlayer(getClass().getResourceAsStream("/sezi1.wav"), "audio/x-wav");
			playerSezi1.realize();
			playerSezi1.prefetch();
			volumeSezi1 = (VolumeControl) playerSezi1.getControl("VolumeControl");

			playerNvChi = Manager.createPlayer(getClass().getResourceAsStream("/nv/chi.wav"), "audio/x-wav");
			playerNvChi.realize();
			playerNvChi.prefetch();
			volumeNvChi = (VolumeControl) playerNvChi.getControl("VolumeControl");

			playerNvPeng = Manager.createPlayer(getClass().getResourceAsStream("/nv/peng.wav"), "audio/x-wav");
			playerNvPeng.realize();
			playerNvPeng.prefetch();
			volumeNvPeng = (VolumeControl) playerNvPeng.getControl("VolumeControl");

			playerNvGang = Manager.createPlayer(getClass().getResourceAsStream("/nv/gang.wav"), "audio/x-wav");
			playerNvGang.realize();
			playerNvGang.prefetch();
			volumeNvGang = (VolumeControl) playerNvGang.getControl("VolumeControl");

			playerNvHu = Manager.createPlayer(getClass().getResourceAsStream("/nv/hu.wav"), "audio/x-wav");
			playerNvHu.realize();
			playerNvHu.prefetch();
			volumeNvHu = (VolumeControl) playerNvHu.getControl("VolumeControl");

			playerNanChi = Manager.createPlayer(getClass().getResourceAsStream("/nan/chi.wav"), "audio/x-wav");
			playerNanChi.realize();
			playerNanChi.prefetch();
			volumeNanChi = (VolumeControl) playerNanChi.getControl("VolumeControl");

			playerNanPeng = Manager.createPlayer(getClass().getResourceAsStream("/nan/peng.wav"), "audio/x-wav");
			playerNanPeng.realize();
			playerNanPeng.prefetch();
			volumeNanPeng = (VolumeControl) playerNanPeng.getControl("VolumeControl");

			playerNanGang = Manager.createPlayer(getClass().getResourceAsStream("/nan/gang.wav"), "audio/x-wav");
			playerNanGang.realize();
			playerNanGang.prefetch();
			volumeNanGang = (VolumeControl) playerNanGang.getControl("VolumeControl");

			playerNanHu = Manager.createPlayer(getClass().getResourceAsStream("/nan/hu.wav"), "audio/x-wav");
			playerNanHu.realize();
			playerNanHu.prefetch();
			volumeNanHu = (VolumeControl) playerNanHu.getControl("VolumeControl");

			// 背景音乐资源只被打开并关闭，不会被播放
			this.getClass().getResourceAsStream("/0.mid").close();

		} catch (Exception e) {
			// The object is still constructed after a failure, and later play calls retry any
			// player left null.
			e.printStackTrace();
		}

	}

	// 女吃
	public final void playNvChi() {
		// Stopping first cuts off any nv, nvplay or dice clip still playing; under MMAPI a stopped
		// player keeps its media time, so a clip cut off midway resumes from that point when
		// started again.
		this.stopAll();
		try {
			// This branch runs only when the constructor never assigned the player; each play
			// method repeats the same create, realize, prefetch sequence.
			if (playerNvChi == null) {
				playerNvChi = Manager.createPlayer(this.getClass().getResourceAsStream("/nv/chi.wav"), "audio/x-wav");
				playerNvChi.realize();
				playerNvChi.prefetch();
				volumeNvChi = (VolumeControl) playerNvChi.getControl("VolumeControl");

			}
			// The sound switch is checked after preparation, so the player is still built while
			// sound is off and nothing plays.
			if(Config.soundEnabled)
				playerNvChi.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 女碰
	public final void playNvPeng() {
		this.stopAll();
		try {
			if (playerNvPeng == null) {
				playerNvPeng = Manager.createPlayer(this.getClass().getResourceAsStream("/nv/peng.wav"), "audio/x-wav");
				playerNvPeng.realize();
				playerNvPeng.prefetch();
				volumeNvPeng = (VolumeControl) playerNvPeng.getControl("VolumeControl");

			}
			if(Config.soundEnabled)
				playerNvPeng.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 女杠
	public final void playNvGang() {
		this.stopAll();
		try {
			if (playerNvGang == null) {
				playerNvGang = Manager.createPlayer(this.getClass().getResourceAsStream("/nv/gang.wav"), "audio/x-wav");
				playerNvGang.realize();
				playerNvGang.prefetch();
				volumeNvGang = (VolumeControl) playerNvGang.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNvGang.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 女胡
	public final void playNvHu() {
		this.stopAll();
		try {
			if (playerNvHu == null) {
				playerNvHu = Manager.createPlayer(this.getClass().getResourceAsStream("/nv/hu.wav"), "audio/x-wav");
				playerNvHu.realize();
				playerNvHu.prefetch();
				volumeNvHu = (VolumeControl) playerNvHu.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNvHu.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 男吃
	public final void playNanChi() {
		// stopAll does not stop the nan players, so this clip can overlap a nan clip still
		// sounding, and it keeps going when any other sound starts.
		this.stopAll();
		try {
			if (playerNanChi == null) {
				playerNanChi = Manager
						.createPlayer(this.getClass().getResourceAsStream("/nan/chi.wav"), "audio/x-wav");
				playerNanChi.realize();
				playerNanChi.prefetch();
				volumeNanChi = (VolumeControl) playerNanChi.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNanChi.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 男碰
	public final void playNanPeng() {
		this.stopAll();
		try {
			if (playerNanPeng == null) {
				playerNanPeng = Manager.createPlayer(this.getClass().getResourceAsStream("/nan/peng.wav"),
						"audio/x-wav");
				playerNanPeng.realize();
				playerNanPeng.prefetch();
				volumeNanPeng = (VolumeControl) playerNanPeng.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNanPeng.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 男杠
	public final void playNanGang() {
		this.stopAll();
		try {
			if (playerNanGang == null) {
				playerNanGang = Manager.createPlayer(this.getClass().getResourceAsStream("/nan/gang.wav"),
						"audio/x-wav");
				playerNanGang.realize();
				playerNanGang.prefetch();
				volumeNanGang = (VolumeControl) playerNanGang.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNanGang.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 男胡
	public final void playNanHu() {
		this.stopAll();
		try {
			if (playerNanHu == null) {
				playerNanHu = Manager.createPlayer(this.getClass().getResourceAsStream("/nan/hu.wav"),
						"audio/x-wav");
				playerNanHu.realize();
				playerNanHu.prefetch();
				volumeNanHu = (VolumeControl) playerNanHu.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNanHu.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void playNvPlay() {
		this.stopAll();
		try {
			if (playerNvPlay == null) {
				playerNvPlay = Manager.createPlayer(this.getClass().getResourceAsStream("/nvplay.wav"), "audio/x-wav");
				playerNvPlay.realize();
				playerNvPlay.prefetch();
				volumeNvPlay = (VolumeControl) playerNvPlay.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerNvPlay.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 色子音效
	public final void playSezi0() {
		// Unlike playSezi1, this method sets no level, so dice clip 0 plays at the player's
		// current level.
		this.stopAll();
		try {
			if(playerSezi0==null){
				playerSezi0 = Manager.createPlayer(this.getClass().getResourceAsStream("/sezi0.wav"), "audio/x-wav");
				playerSezi0.realize();
				playerSezi0.prefetch();
				volumeSezi0 = (VolumeControl) playerSezi0.getControl("VolumeControl");
			}
			if(Config.soundEnabled)
				playerSezi0.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public final void playSezi1() {
		this.stopAll();
		try {
			if(playerSezi1==null){
				playerSezi1 = Manager.createPlayer(this.getClass().getResourceAsStream("/sezi1.wav"), "audio/x-wav");
				playerSezi1.realize();
				playerSezi1.prefetch();
				volumeSezi1 = (VolumeControl) playerSezi1.getControl("VolumeControl");
			}
			// This is the only method here that sets a level, and it does so on every call; a
			// player without VolumeControl just plays at its current level.
			if(volumeSezi1!=null){
				// VOLUME 15 times 5 gives level 75 on VolumeControl's 0 to 100 scale.
				volumeSezi1.setLevel(VOLUME*5);
			}
			if(Config.soundEnabled)
				playerSezi1.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 停止女声语音和色子音效
	 */
	private void stopAll() {

		// Each stop has its own try, so one player failing to stop does not keep the others from
		// stopping; under MMAPI a stop on a player that is not playing is ignored.
		if (playerNvChi != null)
			try {
				playerNvChi.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerNvGang != null)
			try {
				playerNvGang.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerNvHu != null)
			try {
				playerNvHu.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerNvPeng != null)
			try {
				playerNvPeng.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerNvPlay != null)
			try {
				playerNvPlay.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerSezi0 != null)
			try {
				playerSezi0.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (playerSezi1 != null)
			try {
				playerSezi1.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

}
