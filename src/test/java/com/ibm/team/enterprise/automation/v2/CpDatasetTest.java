/*
 * Checks that adding members with a repeat keeps one copy of each, in the order first added: B, A,
 * B gives B, A.
 */
package com.ibm.team.enterprise.automation.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CpDatasetTest {

	@Test
	void keepsEachMemberOnceInFirstAddedOrder() {
		CpDataset cpDataset = new CpDataset("USER.SRC", "PDS", "");
		cpDataset.addMembers(Arrays.asList("B", "A", "B"));
		assertEquals(Arrays.asList("B", "A"), new ArrayList<>(cpDataset.getMembers()));
	}
}
