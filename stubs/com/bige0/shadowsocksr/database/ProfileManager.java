/* Stand-in for the SSR library's profile store, kept in memory. */
package com.bige0.shadowsocksr.database;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {
    private final List<Profile> profiles = new ArrayList<>();
    private int nextId = 1;

    public List<Profile> getAllProfiles() {
        return new ArrayList<>(profiles);
    }

    public void delProfile(int id) {
        profiles.removeIf(profile -> profile.getId() == id);
    }

    /** Stores the profile under a new id. */
    public void createProfile(Profile profile) {
        profile.setId(nextId++);
        profiles.add(profile);
    }

    public Profile getFirstProfile() {
        return profiles.isEmpty() ? null : profiles.get(0);
    }
}
