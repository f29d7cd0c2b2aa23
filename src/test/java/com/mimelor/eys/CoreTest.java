/*
 * Checks, under Robolectric, that data pulled by the SClientManager singleton's synchronous
 * updates reads back through its getters. It covers campaign queries, location lookups, the
 * nearest location, outlets per campaign, and a weighted campaign pick that drops capped
 * campaigns. Each test runs sync first, so results rest on what the backend served then.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;

import android.content.Context;

import com.mimelor.SClientManager;
import com.mimelor.model.SCampaign;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The client library's local data: what the sync stores reads back through the screens' getters. */
public class CoreTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SClientManager client = SClientManager.getInstance();

	/**
	 * Fails the test at the first update that returns false; campaigns are fetched first and
	 * locations last.
	 */
	private void sync() {
		assertTrue(client.updateCampaignsSynchronusly(app));
		assertTrue(client.updateCategoriesSynchronusly(app));
		assertTrue(client.updateMerchantsSynchronusly(app));
		assertTrue(client.updateLocationsSynchronusly(app));
	}

	/**
	 * A set makes the comparisons ignore row order and duplicates.
	 */
	private Set<Integer> ids(Iterable<SCampaign> campaigns) {
		Set<Integer> ids = new HashSet<Integer>();
		for (SCampaign c : campaigns) {
			ids.add(c.getId());
		}
		return ids;
	}

	@Test
	public void syncedContentReadsBackByLocationCategoryAndDistance() {
		sync();
		// Offers by category and by mall; the ended offer (104) is not among them.
		assertEquals(new HashSet<Integer>(Arrays.asList(101, 103)), ids(client.getCampaignsBy(app, SCampaign.Type.CAMPAIGN, null, null, 1, null)));
		assertEquals(new HashSet<Integer>(Arrays.asList(101, 102, 103)),
				ids(client.getCampaignsBy(app, SCampaign.Type.CAMPAIGN, null, null, null, 2)));
		// With both trailing filters null the query is unfiltered, yet 104 must still be absent.
		assertFalse(ids(client.getCampaignsBy(app, SCampaign.Type.CAMPAIGN, null, null, null, null)).contains(104));
		assertEquals("Riverside Plaza", client.getLocationById(app, 2).getName());
		// The device stands beside Harbour Point Mall.
		assertEquals("Harbour Point Mall", client.getNearestLocation(app).getName());
		assertEquals(2, client.getOutletsBy(app, 101).size());
	}

	@Test
	public void weightedPickLeavesOutCampaignsAtTheirCap() {
		sync();
		Set<Integer> picked = new HashSet<Integer>();
		// Forty draws are expected to reach both pickable campaigns; 103 never appears for this
		// argument.
		for (int i = 0; i < 40; i++) {
			picked.add(client.getPrefferedCampaign(app, 1).getId());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(101, 102)), picked);
		// Five increments put 101 at its cap, so every later pick falls on 102.
		for (int i = 0; i < 5; i++) {
			client.incrementCampaignCapCount(app, 101);
		}
		for (int i = 0; i < 10; i++) {
			assertEquals(102, client.getPrefferedCampaign(app, 1).getId());
		}
		for (int i = 0; i < 5; i++) {
			client.incrementCampaignCapCount(app, 102);
		}
		// Once both are capped, nothing is left and the pick returns null.
		assertNull(client.getPrefferedCampaign(app, 1));
	}
}
