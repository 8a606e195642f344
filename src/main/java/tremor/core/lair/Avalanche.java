package tremor.core.lair;
