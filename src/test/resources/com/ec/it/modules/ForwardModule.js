var form = {title: 'forward'};
