package com.ibm.team.enterprise.automation.v2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds {@link #members} under {@link #name} Dataset
 */
public class CpDataset {
	private static final String SEQUENTIAL = "sequential";
	private final String name;
	// LinkedHashSet is used to avoid duplicate members.
	private final Set<String> members = new LinkedHashSet<>();
	private final String dsType;

	private final String cpOption;

	public CpDataset(String name, String dsType, String cpOption) {
		this.name = name;
		this.dsType = dsType;
		this.cpOption = cpOption;
	}

	public void addMember(String member) {
		// A repeat is ignored; insertion order is kept and later sets the order of the cp commands.
		members.add(member);
	}

	public void addMembers(final Collection<String> members) {
		members.forEach(this::addMember);
	}

	public boolean isSequentialDataset() {
		return dsType.equalsIgnoreCase(SEQUENTIAL);
	}

	public String getName() {
		return name;
	}

	public String getCpOption() {
		return cpOption;
	}

	public Set<String> getMembers() {
		return members;
	}

	public String getDsType() {
		return dsType;
	}
}
