// Stand-in for the host platform (kd.bos): entity types from the metadata files.
package kd.bos.entity;

import host.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return Meta.type(entity);
	}
}
