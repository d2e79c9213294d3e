var form = {
	title: 'Leave',
	items: [
		{name: 'name', fieldLabel: 'Name', xtype: 'combo', store: 'persons'},
		{name: 'days', fieldLabel: 'Days'},
		{name: 'reason', fieldLabel: 'Reason'}
	],
	buttons: [$_module.getCommands()]
};
