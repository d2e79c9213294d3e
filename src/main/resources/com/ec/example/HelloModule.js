var form = {
	title: 'Hello',
	items: [
		{name: 'name', fieldLabel: 'Name'},
		{name: 'greeting', fieldLabel: 'Greeting', readOnly: true},
		{name: 'color', fieldLabel: 'Color', xtype: 'combo', store: 'colors'},
		{name: 'person', fieldLabel: 'Person', xtype: 'combo', store: 'persons'},
		{name: 'greet', xtype: 'button', text: 'Greet'}
	]
};
