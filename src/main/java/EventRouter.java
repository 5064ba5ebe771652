/**
 * Sends events to scripts attached to map items and units. dispatch picks the targets by event
 * type, dispatchToNode and dispatchRoute offer the event to each candidate's items, and tryEntry
 * runs the first item whose mask matches. init must run first: it sets the shared map, the script
 * runner and a 64-item pool. Slot 0 of that pool stays null, so an index of 0 means no item.
 */
public final class EventRouter
{
	
	public static AppLauncher scripts;	

	private static Item[] pool;
	private static int poolIndex;
	private static TileMap map;
	
	public static final void init(TileMap map)
	{
		
		EventRouter.map = map;
		
		scripts = new AppLauncher();
		scripts.reset();
		
		pool = new Item[64];
		pool[0] = null;
		
		for (int i = 1; i < pool.length; i++)
			pool[i] = new Item();
		
		poolIndex = 1;

	}
	
	public static final Item allocate()
	{
		Item item = null;
		if (poolIndex < pool.length)
		{
			item = pool[poolIndex];
			// Hands out slots 1 to 63 once each, stamping the slot number as the id; after that it
			// returns null.
			item.id = poolIndex++;
		}
		return item;
	}
	
	public static final void dispatch(Event event)
	{

		int type = event.getType();
		int key = event.getFlags();
		
		switch (type)
		{

		case 67108864:
			// Any of flag bits 1 to 3 moves script focus to param before the source unit is tried.
			if ((event.getFlags() & 0x0000000E) != 0)
				scripts.focusId = event.param;
			dispatchToNode(type, key, ActorRegistry.find(event.source));
			break;
		case 536870912:
			// Only a flag value of exactly 2 routes the event to the unit named by param.
			if (event.getFlags() == 2)
				dispatchToNode(type, key, ActorRegistry.find(event.param));
			break;

		case 268435456:
			
			scripts.focusId = event.source;
			
			int x = Event.unpackX(event.param), y = Event.unpackY(event.param);
			// The state changes below need both a handled route and a nonzero value in the low 7
			// flag bits.
			if (dispatchRoute(type, key, x, y, event.source) && (key & 0x7F) != 0)
			{
				// When the unit has a range link, the type 6, 55 or 56 side is reset to state 0
				// and the other set to state 5 unless its state is 2.
				Unit self = ActorRegistry.find(event.source), target = null;

				if (self.range != 0)
				{
					
					target = ActorRegistry.find(self.range);
					map.cancelMove(target);

					if (self.unitType == 6 || self.unitType == 55 || self.unitType == 56) 
					{
						map.cancelMove(self);

						self.setState(0);
						
						if (target.state != 2)
							target.setState(5);
						
					} 
					else if (target.unitType == 6 || target.unitType == 55 || target.unitType == 56) 
					{
						
						target.setState(0);
						
						map.cancelMove(self);
						
						if (self.state != 2)
							self.setState(5);
						
					}
				}
				else
				{

					// Without a range link only the sender stops, and it returns to state 0 unless
					// it is in state 2.
					map.cancelMove(self);

					if (self.state != 2)
						self.setState(0);
				}
			}
			
			break;

		default:
			break;
		
		}
	}
	
	private static boolean dispatchToNode(int type, int key, Unit unit)
	{

		if (unit.items == null)
			return false;

		switch (unit.unitType)
		{

		case 7:
		case 8:
		case 14:

			// Types 7, 8 and 14 react only while animation is 0. A hit sets it to 1 and restarts
			// the sprite, so later events are ignored until animation is back at 0.
			if (unit.animation == 0)
			{
				for (int i = 0; i < unit.items.length; i++)
					if (tryEntry(type, key, unit.items[i], unit.id))
					{
						unit.animation = 1;
						unit.currentSprite().setFrame(0);
						return true;
					}
			}

			break;

		case 46:

			for (int i = 0; i < unit.items.length; i++)
				if (tryEntry(type, key, unit.items[i], unit.id))
					return true;

			break;

		default:

			for (int i = 0; i < unit.items.length; i++)
				if (tryEntry(type, key, unit.items[i], unit.id))
					return true;

			break;
		}

		return false;
	}
	
	private static boolean tryEntry(int type, int key, Item item, int ownerId)
	{

		// upper 10 bits hold the event type, the rest the key mask
		if (type != (item.mask & 0xFFC00000))
			return false;
		
		// A zero key matches only items with an empty key mask; otherwise any shared bit matches,
		// e.g. key 0x6 matches an item whose key mask is 0x2.
		if (((key == 0 && (item.mask & 0x003FFFFF) == 0)) || ((key & (item.mask & 0x003FFFFF)) != 0))
		{
			try
			{
				// The owner is set before the script runs; items found at a map point pass 0.
				scripts.ownerId = ownerId;
				scripts.runFunction(item.script, false);
				return true;
			}
			catch (Exception e)
			{
				// A failing script is printed and the item counts as not handling the event, so
				// the search goes on.
				e.printStackTrace();
			}
		}
		
		return false;
		
	}
	
	/**
	 * Tries the item at the point first, then walks units there, skipping the unit whose id
	 * equals the sender's, until one handles the event.
	 */
	private static boolean dispatchRoute(int type, int key, int x, int y, int senderId)
	{

		Unit node = null;
		// A map item index of 0 lands on the null slot, meaning the point has no item.
		Item item = pool[map.itemAt(x, y)];

		if (item != null && tryEntry(type, key, item, 0))
			return true;

		boolean handled = false;
		
		// node keeps the last unit tried, so the next unit at the point is found from its id; the
		// loop ends at the first unit that handles the event.
		for (Unit unit = ActorRegistry.find(map.firstAt(x, y)); unit != null
				&& (senderId == unit.id || (handled = dispatchToNode(type, key, unit)) != true); 
				unit = ActorRegistry.find(map.nextAt(node.id)))
			node = unit;
		
		return handled;
		
	}
	
}
