/*
 * Contract for a component that draws clusters on a map: it is attached, given click listeners for
 * clusters, single items and their info windows, then fed each new cluster set until it is
 * detached.
 */
package com.zenlavik.fnmapkit.cluster.view;

import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterItem;
import com.zenlavik.fnmapkit.cluster.ClusterManager;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
	void attach();

	void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

	void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener);

	void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

	void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener);

	void onClustersChanged(Set<? extends Cluster<T>> clusters);

	void detach();
}
