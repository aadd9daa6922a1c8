/*
 * Overrides only the five action getters of AudioService and inherits everything else. Each getter
 * returns one fixed string under a shared prefix, for play, pause, stop, previous and next.
 */
package com.misaria.naghamat;

/**
 * The {@link AudioService} that Audio40712 binds and starts, driven by the
 * com.misaria.naghamat.soundboard.action.* actions.
 */
public class SoundboardService extends AudioService {

	@Override
	public String getPlayAction() {
		return "com.misaria.naghamat.soundboard.action.PLAY";
	}

	@Override
	public String getPauseAction() {
		return "com.misaria.naghamat.soundboard.action.PAUSE";
	}

	@Override
	public String getStopAction() {
		return "com.misaria.naghamat.soundboard.action.STOP";
	}

	@Override
	public String getPrevAction() {
		return "com.misaria.naghamat.soundboard.action.PREV";
	}

	@Override
	public String getNextAction() {
		return "com.misaria.naghamat.soundboard.action.NEXT";
	}
}
