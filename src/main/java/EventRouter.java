public final class EventRouter
{
	
	public static AppLauncher display;	

	private static Item[] pool;
	private static int poolIndex;
	private static TileMap handler;
	
	public static final void init(TileMap h)
	{
		
		handler = h;
		
		display = new AppLauncher();
		display.reset();
		
		// Slot 0 stays null so an item index of 0 from itemAt means no item; ids start at 1.
		pool = new Item[64];
		pool[0] = null;
		
		for (int i = 1; i < pool.length; i++)
			pool[i] = new Item();
		
		poolIndex = 1;

	}
	
	/**
	 * Returns null once all 63 items are handed out; items are never returned to the pool.
	 */
	public static final Item allocate()
	{
		Item i = null;
		if (poolIndex < pool.length)
		{
			i = pool[poolIndex];
			i.id = poolIndex++;
		}
		return i;
	}
	
	public static final void dispatch(Event msg)
	{

		int ev = msg.getType();
		int key = msg.getFlags();
		
		switch (ev)
		{

		case 67108864:
			if ((msg.getFlags() & 0x0000000E) != 0)
				display.focusId = msg.param;
			dispatchToNode(ev, key, ActorRegistry.find(msg.source));
			break;
		case 536870912:
			if (msg.getFlags() == 2)
				dispatchToNode(ev, key, ActorRegistry.find(msg.param));
			break;

		case 268435456:
			
			display.focusId = msg.source;
			
			int x = Event.unpackX(msg.param), y = Event.unpackY(msg.param);
			if (dispatchRoute(ev, key, x, y, msg.source) && (key & 0x7F) != 0)
			{
				// When the unit has a range link, the type 6, 55 or 56 side is reset to state 0
				// and the other set to state 5 unless its direction is 2.
				Unit self = ActorRegistry.find(msg.source), target = null;

				if (self.range != 0)
				{
					
					target = ActorRegistry.find(self.range);
					handler.activate(target);

					if (self.unitType == 6 || self.unitType == 55 || self.unitType == 56) 
					{
						handler.activate(self);

						self.setDirection(0);
						
						if (target.direction != 2)
							target.setDirection(5);
						
					} 
					else if (target.unitType == 6 || target.unitType == 55 || target.unitType == 56) 
					{
						
						target.setDirection(0);
						
						handler.activate(self);
						
						if (self.direction != 2)
							self.setDirection(5);
						
					}
				}
				else
				{

					handler.activate(self);

					if (self.direction != 2)
						self.setDirection(0);
				}
			}
			
			break;

		default:
			break;
		
		}
	}
	
	private static boolean dispatchToNode(int ev, int key, Unit dst)
	{

		if (dst.items == null)
			return false;

		switch (dst.unitType)
		{

		case 7:
		case 8:
		case 14:

			if (dst.animation == 0)
			{
				for (int i = 0; i < dst.items.length; i++)
					if (tryEntry(ev, key, dst.items[i], dst.stance))
					{
						dst.animation = 1;
						dst.currentSprite().setFrame(0);
						return true;
					}
			}

			break;

		case 46:

			for (int i = 0; i < dst.items.length; i++)
				if (tryEntry(ev, key, dst.items[i], dst.stance))
					return true;

			break;

		default:

			for (int i = 0; i < dst.items.length; i++)
				if (tryEntry(ev, key, dst.items[i], dst.stance))
					return true;

			break;
		}

		return false;
	}
	
	private static boolean tryEntry(int ev, int key, Item e, int stance)
	{

		// upper 10 bits hold the event type, the rest the key mask
		if (ev != (e.mask & 0xFFC00000))
			return false;
		
		// A zero key matches only entries with an empty key mask; otherwise any shared key bit
		// matches.
		if (((key == 0 && (e.mask & 0x003FFFFF) == 0)) || ((key & (e.mask & 0x003FFFFF)) != 0))
		{
			try
			{
				display.ownerId = stance;
				display.runFunction(e.script, false);
				return true;
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		
		return false;
		
	}
	
	/**
	 * Tries the item at the point first, then walks units there, skipping the unit whose stance
	 * equals the sender's, until one handles the event.
	 */
	private static boolean dispatchRoute(int ev, int key, int x, int y, int stance)
	{

		Unit node = null;
		Item e = pool[handler.itemAt(x, y)];

		if (e != null && tryEntry(ev, key, e, 0))
			return true;

		boolean q = false;
		
		for (Unit p = ActorRegistry.find(handler.firstAt(x, y)); p != null
				&& (stance == p.stance || (q = dispatchToNode(ev, key, p)) != true); 
				p = ActorRegistry.find(handler.nextAt(node.stance)))
			node = p;
		
		return q;
		
	}
	
}
