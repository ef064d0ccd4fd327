package com.fenrora;

/** Starts the stand-in servers of stubs/ on the local ports that the surefire settings point the app at. */
public final class StandIns {
	private StandIns() {}

	public static void servers() throws Exception {
		for (String name : new String[] {"com.fenrora.stub.ProgramServer", "com.fenrora.stub.BookstoreServer"}) {
			try {
				Class.forName(name).getMethod("ensure").invoke(null);
			} catch (ClassNotFoundException notYet) {
				System.out.println("start: stand-in " + name + " is not in the build yet");
			}
		}
	}
}
