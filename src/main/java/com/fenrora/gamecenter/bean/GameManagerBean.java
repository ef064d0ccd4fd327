package com.fenrora.gamecenter.bean;

import java.util.ArrayList;

/** A group of the download manager's list: its title and its games. */
public class GameManagerBean {
	private String name;
	private ArrayList<GameBean> games;

	public GameManagerBean(String name, ArrayList<GameBean> games) {
		this.name = name;
		this.games = games;
	}

	public String getName() {
		return name;
	}

	public ArrayList<GameBean> getGames() {
		return games;
	}
}
