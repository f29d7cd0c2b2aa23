package com.mimelor.eys;

import static org.junit.Assert.*;

import com.mimelor.SClientManager;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchSyncsAndShowsHome() throws Exception {
		MimelorHomeActivity home = startApp();
		assertFalse(SClientManager.getInstance().getAllLocations(home).isEmpty());
		settle(2000);
		System.out.println(text(home.getWindow().getDecorView()));
	}

	@Test
	public void signUpWorks() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "start" + System.nanoTime() + "@mail.example", "secret1");
	}
}
