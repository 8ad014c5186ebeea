package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The graph of services and the services they require, among the services added to it. It finds cycles and the
 * top-level services, which no other service of the graph requires.
 */
public class ServiceLoadGraph
{
	private final LocalServiceRegistry.ServiceNameResolution resolution;

	// service -> services of the graph it requires, sorted by name for a stable order
	private final Map<String, List<String>> edges = new TreeMap<>();

	public ServiceLoadGraph( LocalServiceRegistry.ServiceNameResolution resolution )
	{
		this.resolution = ArgChecks.notNull( resolution, "resolution" );
	}

	/**
	 * Adds the services, by hierarchical instance name, with their dependencies among the services of the graph.
	 */
	public void addServices( Map<String, ADEPT2Service> services )
	{
		for ( String name : services.keySet() )
		{
			edges.putIfAbsent( name, new ArrayList<>() );
		}
		for ( Map.Entry<String, ADEPT2Service> entry : services.entrySet() )
		{
			for ( String dependency : resolution.resolveDependencies( entry.getKey(), entry.getValue() ) )
			{
				List<String> targets = edges.get( entry.getKey() );
				if ( !targets.contains( dependency ) )
				{
					targets.add( dependency );
				}
			}
		}
		for ( List<String> targets : edges.values() )
		{
			targets.retainAll( edges.keySet() );
			Collections.sort( targets );
		}
	}

	/**
	 * @return whether the services of the graph require each other in a cycle
	 */
	public boolean containsCycle()
	{
		return !getAnyCycle().isEmpty();
	}

	/**
	 * @return the services of one cycle in the order they require each other, empty if there is none
	 */
	public List<String> getAnyCycle()
	{
		Map<String, Integer> state = new HashMap<>(); // 1 = on the path, 2 = done
		for ( String start : edges.keySet() )
		{
			List<String> path = new ArrayList<>();
			List<String> cycle = findCycle( start, state, path );
			if ( cycle != null )
			{
				return cycle;
			}
		}
		return new ArrayList<>();
	}

	private List<String> findCycle( String node, Map<String, Integer> state, List<String> path )
	{
		Integer s = state.get( node );
		if ( s != null && s == 2 )
		{
			return null;
		}
		if ( s != null && s == 1 )
		{
			return new ArrayList<>( path.subList( path.indexOf( node ), path.size() ) );
		}
		state.put( node, 1 );
		path.add( node );
		for ( String next : edges.get( node ) )
		{
			List<String> cycle = findCycle( next, state, path );
			if ( cycle != null )
			{
				return cycle;
			}
		}
		path.remove( path.size() - 1 );
		state.put( node, 2 );
		return null;
	}

	/**
	 * @return the services that no other service of the graph requires, sorted by name
	 */
	public List<String> getTopLevelServices()
	{
		Set<String> required = new HashSet<>();
		edges.values().forEach( required::addAll );
		List<String> ret = new ArrayList<>();
		for ( String name : edges.keySet() )
		{
			if ( !required.contains( name ) )
			{
				ret.add( name );
			}
		}
		return ret;
	}
}
